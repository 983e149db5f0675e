/*
 * Shows locally stored images as full-screen, zoomable pages in a horizontal pager, with
 * previous/next buttons, a page-number field and an overlay that hides itself. onCreate builds the
 * ordered file list from FileUtil's metadata. onViewCreated then either replaces the root with an
 * error message when that list is empty, or creates the adapter and wires the controls. The
 * adapter remembers which PhotoView is bound at each position, so the fragment can reset the zoom
 * of the page it leaves. Pager swipes are turned off while an image is zoomed in. A main-thread
 * Handler hides the overlay 30 seconds after the last interaction, and onDestroyView cancels it
 * and drops every view reference.
 */
package kr.galrirel.viewer.fragment

import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2

import io.getstream.photoview.PhotoView

import java.io.File

import kr.galrirel.viewer.App
import kr.galrirel.viewer.R
import kr.galrirel.viewer.SettingActivity
import kr.galrirel.viewer.api.response.localFile
import kr.galrirel.viewer.data.LayoutData
import kr.galrirel.viewer.databinding.FragmentViewerBinding
import kr.galrirel.viewer.util.Custom.setSingleClickListener
import kr.galrirel.viewer.util.FileUtil
import kr.galrirel.viewer.util.KeeperBroadcastUtil
import kr.galrirel.viewer.util.LogUtil

class ViewerFragment : Fragment() {

    /**
     * Views are cached as fields so the page helpers can reach them after onViewCreated. They stay
     * null when the error view was shown or after onDestroyView, and the helpers return early in
     * that case.
     */
    private var viewPager: ViewPager2? = null
    private var etPage: EditText? = null
    private var tvTotalPage: TextView? = null
    private var _binding: FragmentViewerBinding? = null
    /**
     * Throws outside the onCreateView..onDestroyView window, so code that can run later (the
     * overlay runnable, showOverlayTemporarily) reads _binding directly instead.
     */
    private val binding get() = checkNotNull(_binding)

    /**
     * Filled once in onCreate, and its order defines page numbers. The adapter receives this same
     * list.
     */
    private val imageFileList = mutableListOf<File>()

    // 인자로 전달된 레이아웃 데이터
    private var layoutData: LayoutData? = null
    private var pagerAdapter: ViewerPagerAdapter? = null
    private val overlayHandler = Handler(Looper.getMainLooper())
    /**
     * Hides the overlay, brings back the menu label and collapses the top bar. The _binding?.
     * access makes a late run after the view is destroyed do nothing.
     */
    private val hideOverlayRunnable = Runnable {
        _binding?.apply {
            clOverlay.visibility = View.INVISIBLE
            tvMenu.visibility = View.VISIBLE
            layoutTopBar.visibility = View.GONE
            layoutTopBar.translationY = 0f
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The as? cast yields null when the argument is missing or of another type.
        layoutData = arguments?.getSerializable(ARG_LAYOUT) as? LayoutData

        // ✅ 이미지 목록 준비
        loadLocalImages()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        _binding = FragmentViewerBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // With no images nothing else is wired, so viewPager and pagerAdapter stay null and every
        // page helper returns early.
        if (imageFileList.isEmpty()) {
            showError(binding.root)
            return
        }

        val vp = binding.viewPager
        val btnLeft = binding.ivLeft
        val btnRight = binding.ivRight
        val tvMenu = binding.tvMenu
        val layoutTopBar = binding.layoutTopBar
        val ivSetting = binding.ivSetting
        val ivRestart = binding.ivRestart
        val etPage = binding.etPage
        val tvTotalPage = binding.tvTotalPage
        val ivHideLayoutTopBar = binding.ivHideLayoutTopBar
        val tvMgrID = binding.tvMgrID

        tvMgrID.text = App.mgrID

        this.viewPager = vp
        this.etPage = etPage
        this.tvTotalPage = tvTotalPage

        // Swiping stays enabled only while scale is at most 1.0. For example, pinching to 2.0
        // disables paging so a drag pans the image instead of turning the page.
        pagerAdapter = ViewerPagerAdapter(
            imageFileList,
            onScaleChanged = { scale ->
                vp.isUserInputEnabled = scale <= 1.0f
            },
            onSingleTap = {
                showOverlayTemporarily()
            }
        )

        vp.orientation = ViewPager2.ORIENTATION_HORIZONTAL
        // Keeps one neighbour page bound on each side of the visible one.
        vp.offscreenPageLimit = 1
        vp.adapter = pagerAdapter

        // setupPageInput relies on this.etPage being assigned above. updatePageText(0) shows "1"
        // before any page callback arrives.
        setupPageInput()
        updatePageText(0)

        // Fires for both swipes and setCurrentItem calls, so the field always tracks the shown
        // page.
        vp.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                updatePageText(position)
            }
        })

        btnLeft.setOnClickListener {
            showOverlayTemporarily()
            movePageWithReset(isNext = false)
        }

        btnRight.setOnClickListener {
            showOverlayTemporarily()
            movePageWithReset(isNext = true)
        }

        // Swaps the small menu label for the full top bar.
        tvMenu.setSingleClickListener {
            showOverlayTemporarily()
            tvMenu.visibility = View.GONE
            layoutTopBar.visibility = View.VISIBLE
        }

        // Hides the bar without restarting the overlay timer.
        ivHideLayoutTopBar.setSingleClickListener {
            tvMenu.visibility = View.VISIBLE
            layoutTopBar.visibility = View.GONE
        }

        ivSetting.setSingleClickListener {
            showOverlayTemporarily()
            startActivity(
                Intent(requireContext(), SettingActivity::class.java)
            )
        }

        // Broadcast failures are caught and logged so a restart tap cannot crash the viewer.
        ivRestart.setSingleClickListener {
            showOverlayTemporarily()
            runCatching{
                KeeperBroadcastUtil.send(requireContext(), "Restart", "User initiated restart")
            }.onFailure {
                LogUtil.writeAppLog("[command] Restart deliver error: ${it.message}")
            }
        }
    }

    private fun setupPageInput() {
        etPage?.apply {
            setSelectAllOnFocus(true)

            setOnClickListener {
                showOverlayTemporarily()
            }

            // Losing focus commits the typed page, the same as pressing Done. moveToInputPage
            // itself calls clearFocus, which can trigger this branch a second time.
            setOnFocusChangeListener { _, hasFocus ->
                if (hasFocus) {
                    showOverlayTemporarily()
                } else {
                    moveToInputPage()
                }
            }

            setOnEditorActionListener { _, actionId, event ->
                val isDone = actionId == EditorInfo.IME_ACTION_DONE ||
                        actionId == EditorInfo.IME_ACTION_GO ||
                        actionId == EditorInfo.IME_ACTION_NEXT

                // A hardware Enter counts only on ACTION_DOWN, so one key press commits once
                // rather than on both down and up.
                val isEnter = event?.keyCode == KeyEvent.KEYCODE_ENTER &&
                        event.action == KeyEvent.ACTION_DOWN

                if (isDone || isEnter) {
                    moveToInputPage()
                    true
                } else {
                    false
                }
            }
        }
    }

    /**
     * Input is 1-based. With 20 pages, "12" gives targetPosition 11. "0", "25", "abc" or a blank
     * field show a toast, restore the current page number and leave the page unchanged.
     */
    private fun moveToInputPage() {
        val vp = viewPager ?: return
        val total = imageFileList.size
        if (etPage == null) return
        val inputText = etPage?.text?.toString()?.trim()
        val inputPage = inputText?.toIntOrNull()
        val currentPosition = vp.currentItem

        if (inputPage == null || inputPage <= 0 || inputPage > total) {
            Toast.makeText(
                requireContext(),
                "페이지를 찾을 수 없습니다.",
                Toast.LENGTH_SHORT
            ).show()

            etPage?.setText((currentPosition + 1).toString())
            etPage?.let { hideKeyboard(it) }
            etPage?.clearFocus()
            return
        }

        val targetPosition = inputPage - 1

        // Resets zoom on the page being left so it reopens unzoomed. Swiping is re-enabled because
        // onScaleChanged may have disabled it at that zoom.
        pagerAdapter?.resetZoomAt(currentPosition)
        vp.isUserInputEnabled = true
        // Passing false jumps straight to the page without the scroll animation.
        vp.setCurrentItem(targetPosition, false)

        etPage?.let { hideKeyboard(it) }
        etPage?.clearFocus()

        LogUtil.writeAppLog("[VIEWER] input move page: $currentPosition -> $targetPosition")
    }

    private fun hideKeyboard(view: View) {
        val imm = requireContext()
            .getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager

        imm?.hideSoftInputFromWindow(view.windowToken, 0)
    }

    private fun showOverlayTemporarily() {
        _binding?.clOverlay?.visibility = View.VISIBLE

        // Each call cancels the pending hide and posts a new one, so the overlay disappears 30
        // seconds after the last interaction.
        overlayHandler.removeCallbacks(hideOverlayRunnable)
        overlayHandler.postDelayed(hideOverlayRunnable, 30000L)
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // Without this, the runnable could fire after the view is gone. Clearing the adapter lets
        // the pager release its holders and bitmaps.
        overlayHandler.removeCallbacks(hideOverlayRunnable)

        viewPager?.adapter = null
        viewPager = null
        pagerAdapter = null
        etPage = null
        tvTotalPage = null
        _binding = null
    }

    /**
     * Navigation wraps around. With 10 pages, next from position 9 goes to 0, and previous from 0
     * goes to 9.
     */
    private fun movePageWithReset(isNext: Boolean) {
        val vp = viewPager ?: return
        val adapter = pagerAdapter ?: return
        val total = adapter.itemCount

        if (total == 0) return

        val currentPosition = vp.currentItem
        val targetPosition = if (isNext) {
            if (currentPosition == total - 1) 0 else currentPosition + 1
        } else {
            if (currentPosition == 0) total - 1 else currentPosition - 1
        }

        adapter.resetZoomAt(currentPosition)
        vp.isUserInputEnabled = true
        vp.setCurrentItem(targetPosition, false)

        LogUtil.writeAppLog("[VIEWER] move page: $currentPosition -> $targetPosition")
    }

    /**
     * Converts the 0-based pager position to the 1-based number shown in the field.
     */
    private fun updatePageText(position: Int) {
        val total = imageFileList.size

        if (total <= 0) {
            etPage?.setText("0")
            tvTotalPage?.text = "0"
            return
        }

        etPage?.setText((position + 1).toString())
        tvTotalPage?.text = total.toString()
    }

    /**
     * Entries are sorted by file_id, and files missing on disk are dropped, so page numbers count
     * only present files. If reading or mapping throws, addAll never runs and the list stays
     * empty, which leads to the error view.
     */
    private fun loadLocalImages() {
        imageFileList.clear()

        try {
            val meta = FileUtil.readFile()
            val ordered = meta?.files?.sortedBy { it.file_id } ?: emptyList()
            val localFiles = ordered
                .map { it.localFile }
                .filter { it.exists() }

            imageFileList.addAll(localFiles)

            LogUtil.writeAppLog(
                "[VIEWER] image load complete count=${imageFileList.size}, " +
                        "names=${imageFileList.joinToString(", ") { it.name }}"
            )
        } catch (e: Exception) {
            LogUtil.writeAppLog("[VIEWER] loadLocalImages error: ${e.message}")
        }
    }

    /**
     * Replaces every child of the root with a centred message. The cast requires the root to be a
     * ViewGroup.
     */
    private fun showError(view: View) {
        val tv = TextView(requireContext()).apply {
            text = getString(R.string.msg_file_read_error)
            setTextColor(Color.WHITE)
            textSize = 20f
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            gravity = Gravity.CENTER
        }

        (view as ViewGroup).run {
            removeAllViews()
            addView(tv)
        }

        LogUtil.writeAppLog("[VIEWER] show file read error")
    }

    companion object {
        private const val ARG_LAYOUT = "layout"

        /**
         * Stores the layout in arguments so it survives fragment recreation. onCreate reads it
         * back under the same key.
         */
        fun newInstance(layout: LayoutData) = ViewerFragment().apply {
            arguments = bundleOf(ARG_LAYOUT to layout)
        }
    }

    private class ViewerPagerAdapter(
        private val items: List<File>,
        private val onScaleChanged: (Float) -> Unit,
        private val onSingleTap: () -> Unit
    ) : RecyclerView.Adapter<ViewerPagerAdapter.ViewHolder>() {

        /**
         * Maps each bound position to its PhotoView, for resetZoomAt only. Rebinding a position
         * overwrites its entry, and recycling removes it.
         */
        private val photoViewMap = HashMap<Int, PhotoView>()

        override fun getItemCount(): Int = items.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val photoView = PhotoView(parent.context).apply {
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
                scaleType = ImageView.ScaleType.FIT_CENTER
                setBackgroundColor(Color.BLACK)
            }
            return ViewHolder(photoView, onScaleChanged, onSingleTap)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.bind(items[position])
            photoViewMap[position] = holder.photoView
        }

        override fun onViewRecycled(holder: ViewHolder) {
            super.onViewRecycled(holder)
            // The entry is removed only when the holder still reports a position. With NO_POSITION
            // the old entry stays until that position is bound again.
            val pos = holder.bindingAdapterPosition
            if (pos != RecyclerView.NO_POSITION) {
                photoViewMap.remove(pos)
            }
        }

        /**
         * Does nothing when the position has no bound view.
         */
        fun resetZoomAt(position: Int) {
            photoViewMap[position]?.setScale(1f, false)
        }

        class ViewHolder(
            val photoView: PhotoView,
            private val onScaleChanged: (Float) -> Unit,
            private val onSingleTap: () -> Unit
        ) : RecyclerView.ViewHolder(photoView) {

            fun bind(file: File) {
                // Decodes at full resolution and returns null for unreadable files. In that case
                // the view is cleared, so a recycled view shows no other page's image.
                val bitmap = BitmapFactory.decodeFile(file.absolutePath)

                if (bitmap == null) {
                    LogUtil.writeAppLog("[VIEWER] bitmap decode failed: ${file.name}")
                    photoView.setImageDrawable(null)
                    return
                }

                photoView.setImageBitmap(bitmap)
                // A recycled PhotoView may still carry the previous page's zoom, so each bind
                // starts back at scale 1.
                photoView.setScale(1f, false)

                // Fires on every zoom or pan change, so the fragment re-evaluates whether pager
                // swipes are allowed.
                photoView.setOnMatrixChangeListener {
                    onScaleChanged(photoView.scale)
                }

                photoView.setOnViewTapListener { _, _, _ ->
                    onSingleTap()
                }
            }
        }
    }
}
