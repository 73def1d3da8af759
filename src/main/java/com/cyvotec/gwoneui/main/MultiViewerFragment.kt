/*
 * Shows the open browser tabs as a grid of thumbnails, where the user can pick a tab, close one,
 * close all, or open a new one from the menu list. onInitialize rebuilds everything on each run,
 * including after a configuration change. It sends the menu script to a tab, frees old bitmaps,
 * makes a new cache sized to an eighth of the heap, snapshots the selected tab into
 * expandedImageView, and wires a GridLayoutManager, adapter and spacing decoration. selectItem,
 * removeItem and the adapter share thumbnailItems and selectItemIndex. selectItem either posts an
 * expand animation or, when the row is off screen, swaps tabs at once and pops the fragment.
 */
package com.cyvotec.gwoneui.main

import android.animation.Animator
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Rect
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.LruCache
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.cyvotec.framework.closeAllWebViews
import com.cyvotec.framework.formatBytes
import com.cyvotec.framework.loadUrl
import com.cyvotec.gwoneui.R
import com.cyvotec.gwoneui.browser.NAWebBrowserView
import com.cyvotec.gwoneui.browser.SquareRelativeLayout
import com.cyvotec.gwoneui.components.BaseFragment
import com.cyvotec.gwoneui.datastore.ConstDefine
import com.cyvotec.gwoneui.datastore.NADataStore
import com.cyvotec.gwoneui.datastore.NAGwMenu
import com.cyvotec.gwoneui.dialog.DialogListener
import com.cyvotec.gwoneui.dialog.MenuBottomSheet
import com.cyvotec.gwoneui.helper.writeLog
import com.cyvotec.gwoneui.webkit.NAWebKitView

/**
 * Listens for clicks on the three header buttons, and receives the menu chosen in MenuBottomSheet
 * through onDialogAction.
 */
class MultiViewerFragment : BaseFragment(), View.OnClickListener, DialogListener {

    internal lateinit var multiRoot: View
    internal lateinit var recyclerView: RecyclerView
    private lateinit var closeAllView: TextView
    private lateinit var completeView: TextView
    private lateinit var addImageView: ImageView
    internal lateinit var expandedImageView: ImageView
    /**
     * This is never assigned in this class, so it must be set before onInitialize, a click or
     * onDestroy runs, because each of them reads it.
     */
    internal lateinit var webBrowserView: NAWebBrowserView

    private var itemDecoration: RecyclerView.ItemDecoration? = null
    /**
     * Keyed by each tab's viewTag. It is replaced with a fresh BitmapCache on every onInitialize.
     */
    internal var thumbnailCache: LruCache<String, Bitmap>? = null
    /**
     * Holds one ThumbnailItem per tab that had a non-null view at initialization. This list backs
     * the adapter, so its order is the adapter order.
     */
    private val thumbnailItems: MutableList<ThumbnailItem> = mutableListOf()
    internal var zoomAnimator: Animator? = null
    private var expandedBitmap: Bitmap? = null
    /**
     * The adapter position of the current tab. It picks the highlighted row and the initial scroll
     * target, and removeItem shifts it.
     */
    internal var selectItemIndex: Int = 0
    private var spanCount: Int = 2
    internal var animDuration: Int = 0
    /**
     * Guards selectItem: once it is true, further calls return at once, so repeated taps or back
     * presses cannot start a second transition.
     */
    private var isSelecting: Boolean = false
    /**
     * Set to MATRIX in portrait and FIT_CENTER in landscape, and applied to every thumbnail when
     * it is bound.
     */
    private var imageScaleType: ImageView.ScaleType = ImageView.ScaleType.MATRIX


    /**
     * Only looks up the views here. Their listeners and contents are set later in onInitialize.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.content_multi_viewer, container, false).apply {
            recyclerView = findViewById(R.id.multi_viewer_recycler_view)
            closeAllView = findViewById(R.id.multi_viewer_close_all)
            completeView = findViewById(R.id.multi_viewer_complete)
            addImageView = findViewById(R.id.multi_viewer_add)
            expandedImageView = findViewById(R.id.expanded_image)
            multiRoot = findViewById(R.id.multi_container)
        }
        return rootView
    }

    override fun onInitialize() {

        blockTouch()

        writeLog(31, "requestGwMenulist()")
        // Menu script runs on the tab whose itemIndex equals selectItemIndex. The fallback to
        // entry 0 needs at least one tab in the list.
        webBrowserView.webViewList.find { it.itemIndex == selectItemIndex }?.let {
            it.webView?.evaluateJavascript(
                ConstDefine.javascriptMenuString,
                StringResultCallback.FIRST_INSTANCE
            )
        }?: run {
            webBrowserView.webViewList[0].webView.evaluateJavascript(
                ConstDefine.javascriptMenuString,
                StringResultCallback.SECOND_INSTANCE
            )
        }

        // Clearing first stops a second run, such as one after a rotation, from appending
        // duplicate items.
        thumbnailItems.clear()
        zoomAnimator?.cancel()
        // Frees the previous snapshot of the selected tab before a new one is drawn below.
        expandedBitmap?.let {
            if (!it.isRecycled) {
                it.recycle()
                expandedBitmap = null
            }
        }

        // Read from resources on each initialization. It is internal, so other classes in the
        // module can read it.
        animDuration = parentResources.getInteger(R.integer.AnimTime250)

        // Portrait gives 2 columns and landscape gives 3. The same value drives both the layout
        // manager and the row width in onCreateViewHolder.
        if (parentResources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            spanCount = 2
            imageScaleType = ImageView.ScaleType.MATRIX
        }
        else {
            spanCount = 3
            imageScaleType = ImageView.ScaleType.FIT_CENTER
        }

        // 기존 이미지 캐시에 등록된 이미지를 메모리에서 해제한 후 캐시를 없앤다.
        thumbnailCache?.let {
            // Drops each current tab's entry by viewTag, and then evictAll clears whatever is
            // left, including entries for tabs closed since the last run.
            for (key in webBrowserView.webViewListAsList) {
                it.remove(key.viewTag)
            }
        }
        thumbnailCache?.evictAll()

        // Calculate the maximum memory available for this app's use from the total available
        val maxMemory: Int = (Runtime.getRuntime().maxMemory() / 1024).toInt()
        writeLog(31, "maxMemory = ${formatBytes(Runtime.getRuntime().maxMemory())}")
        writeLog(31, "cacheSize = ${formatBytes(Runtime.getRuntime().maxMemory() / 8)}")

        // Use 1/8th of the available memory for this memory cache.
        val cacheSize: Int = maxMemory / 8

        // Instantiates the superclass and sets the amount of memory to limit the cache to
        thumbnailCache =
            BitmapCache(cacheSize, cacheSize)


        // 현재 선택된 이미지에 대해 애니메이션 적용을 위해서 현재 displayView 에 보이는 WebView 이미지를
        // 보여줄 ImageView 에 세팅해 둔다.
        writeLog(31, "createView() selectItemIndex = $selectItemIndex")
        // Tabs whose view is null get no item. Each item stores the tab's position in
        // webViewListAsList, not a running count.
        webBrowserView.webViewListAsList.forEachIndexed { index, webViewTab ->

            writeLog(31, "")
            writeLog(31, "index = $index , ${webViewTab.viewTag} itemIndex = ${webViewTab.itemIndex}")
            // 썸네일 아이템을 먼저 만든다.
            webViewTab.view?.let {

                thumbnailItems.add(ThumbnailItem(index))

                if (index == selectItemIndex) {
                    // Snapshots the selected tab at its current on-screen size.
                    // Bitmap.createBitmap throws if the view's width or height is zero, so the
                    // view must already be laid out.
                    val bitmap = Bitmap.createBitmap(it.width, it.height, Bitmap.Config.ARGB_8888)
                    val canvas = Canvas(bitmap)
                    it.draw(canvas)

                    // 선택된 아이템에 대해 리스트 아이템과 확장된 이미지에 대한 애니메이션을 위해 이미지를 등록해 둔다.
                    expandedBitmap = bitmap
                    expandedImageView.setImageBitmap(bitmap)
                }

            }
        }

        // Removes the old decoration so that spacing is not added twice after re-initialization.
        itemDecoration?.let {
            recyclerView.removeItemDecoration(it)
        }

        itemDecoration = GridSpacingDecoration(
            spanCount,
            parentResources.getDimensionPixelSize(R.dimen.list_item_multi_viewer_spacing),
            true
        )
        // viewController must be non-null here, because it is force-unwrapped.
        recyclerView.layoutManager = GridLayoutManager(viewController!!, spanCount)
        recyclerView.adapter = MultiViewerAdapter(thumbnailItems)
        recyclerView.addItemDecoration(itemDecoration!!)
        (recyclerView.layoutManager as GridLayoutManager).scrollToPositionWithOffset(
            selectItemIndex,
            parentResources.getDimensionPixelSize(R.dimen.list_item_multi_scroll_top_offset)
        )

        // AnchorViewFinder runs 300 ms later on the main thread, after the grid has had time to
        // lay out.
        val handler = Handler(Looper.getMainLooper())
        handler.postDelayed(AnchorViewFinder(this), 300L)

        closeAllView.setOnClickListener(this)
        completeView.setOnClickListener(this)
        addImageView.setOnClickListener(this)
    }

    override fun handleBackPressed() {
        // Back behaves like the Complete button: it reopens the current tab.
        selectItem(selectItemIndex)
    }

    override fun onDialogAction(action: Int, value: Any?) {
        writeLog(31, "onSelect()")

        // Only action 9 with an NAGwMenu value is handled. The fragment pops itself before the
        // chosen menu's URL is loaded into the browser view.
        when (action) {
            9 -> {
                (value as? NAGwMenu)?.let {
                    popBackStack()
                    webBrowserView.loadUrl(null, it.menuUrl, "")
                }
            }
        }
    }

    /**
     * 확장된 이미지를 주어진 썸네일 뷰로 축소하는 작업을 expandedImageView 에 게시한다.
     */
    fun zoomOutImageToThumb(thumbView: View) {

        writeLog(31, "\n\n\nzoomOutImageToThumb()--------------------")

        // Posting defers the collapse until expandedImageView's message queue runs it.
        expandedImageView.post(CollapseAnimationRunnable(this, thumbView))

    }

    /**
     * Adapter to power the RecyclerView instance.
     */
    inner class MultiViewerAdapter(private val items: List<ThumbnailItem>) :
        RecyclerView.Adapter<MultiViewerAdapter.MultiViewerViewHolder>() {
        
        var thumbnailWidth = 0
        var thumbnailHeight = 0
        /**
         * Gives ThumbnailLoader and the click listeners access to the outer fragment through the
         * adapter.
         */
        val fragment: MultiViewerFragment get() = this@MultiViewerFragment

        override fun getItemCount() = items.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MultiViewerViewHolder {

            val holder: MultiViewerViewHolder
            val squareLayout = LayoutInflater.from(parent.context)
                .inflate(R.layout.list_item_multi_viewer, parent, false) as SquareRelativeLayout
            val imageView = squareLayout.findViewById<ImageView>(R.id.item_image)
            val closeView = squareLayout.findViewById<ImageView>(R.id.item_close)
            val titleView = squareLayout.findViewById<TextView>(R.id.item_title)
            holder = MultiViewerViewHolder(squareLayout, closeView, imageView, titleView)

            // 높이를 너비 + 너비 / 10 으로 한다.
            squareLayout.layoutParams = squareLayout.layoutParams.apply {
                // Each row is a screen-width share plus a tenth. For example, a 1080 px display
                // with 2 columns gives 540, so the height is 594; a 2400 px display with 3 columns
                // gives 800, so the height is 880.
                val itemWidth = viewController!!.windowManager.defaultDisplay.width / spanCount
                height = itemWidth + (itemWidth / 10)
            }

            return holder
        }

        override fun onBindViewHolder(holder: MultiViewerViewHolder, position: Int) {

            // Only the selected position gets the highlight background, and others are reset to
            // none, because recycled holders keep old backgrounds.
            if (position == selectItemIndex) {
                holder.selectItemButton.setBackgroundResource(R.drawable.list_item_multi_viewer_background)
            } else {
                holder.selectItemButton.setBackgroundResource(0)
            }

            // New listeners are made on every bind, so each one carries the position this holder
            // now shows.
            holder.selectItemButton.setOnClickListener(PageClickListener(this, position))
            holder.closeButton.setOnClickListener(PageActionListener(this, position))

            val item = items[position]
            // Points the item at this row's title view. When the item is bound to another row,
            // this reference is replaced.
            item.textView = holder.titleView
            holder.imageView.scaleType = imageScaleType
            // The loader runs later on the image view's message queue, after this bind has
            // returned.
            holder.imageView.post(ThumbnailLoader(item, this, holder, position))
        }

        inner class MultiViewerViewHolder(
            val selectItemButton: SquareRelativeLayout,
            val closeButton: ImageView,
            val imageView: ImageView,
            val titleView: TextView
        ) : RecyclerView.ViewHolder(selectItemButton)
    }

    /**
     * 아이템 사이의 간격을 설정하기위한 클래스
     */
    class GridSpacingDecoration(
        private val spanCount: Int,
        private val spacing: Int,
        private val includeEdge: Boolean
    ) : RecyclerView.ItemDecoration() {

        /**
         * With includeEdge, each column's left and right parts add up so that every gap is spacing
         * wide. For example, with spacing 30 and 3 columns, column 0 gets left 30 and right 10,
         * column 1 gets 20 and 20, and column 2 gets 10 and 30. Only the first row gets a top
         * inset, and every row gets a bottom inset.
         */
        override fun getItemOffsets(
            outRect: Rect,
            view: View,
            parent: RecyclerView,
            state: RecyclerView.State
        ) {
            val position = parent.getChildAdapterPosition(view) // item position

            val column = position % spanCount // item column

            if (includeEdge) {
                outRect.left = spacing - column * spacing / spanCount
                outRect.right =
                    (column + 1) * spacing / spanCount

                if (position < spanCount) { // top edge
                    outRect.top = spacing
                }
                outRect.bottom = spacing // item bottom
            } else {
                // Without edges, the outer sides get nothing. With spacing 30 and 3 columns, the
                // left/right insets are 0/20, 10/10 and 20/0, and every row except the first gets
                // a top inset.
                outRect.left = column * spacing / spanCount
                outRect.right =
                    spacing - (column + 1) * spacing / spanCount
                if (position >= spanCount) {
                    outRect.top = spacing // item top
                }
            }
        }
    }


    override fun onClick(v: View) {
        when (v.id) {
            R.id.multi_viewer_close_all -> {
                webBrowserView.closeAllWebViews(true)
            }
            R.id.multi_viewer_complete -> {
                selectItem(selectItemIndex)
            }
            R.id.multi_viewer_add -> {

                // Copies only title and menuUrl into new NAGwMenu objects, so the sheet works on
                // its own list.
                val items = arrayListOf<NAGwMenu>().apply {
                    NADataStore.gwMenuList.forEach {
                        this.add(NAGwMenu(title = it.title, menuUrl = it.menuUrl))
                    }
                }
                // The user's choice comes back through onDialogAction.
                MenuBottomSheet(viewController!!, items, MenuBottomSheet.Mode.ADD, this).show()
            }
        }
    }


    /**
     * 리스트 아이템에 보여지는 이미지를 터치했을때 해당 이미지를 확장시켜 레이아웃 전체 화면에 확장해서 보여준다.
     */
    fun selectItem(index: Int) {
        writeLog(31, "selectItemButtonClick() $index")

        // 이미 애니메이션 동작중이면 그냥 빠져나간다.
        if (isSelecting) {
            return
        }
        isSelecting = true

        // 선택된 위치의 리스트 아이템 뷰를 찾는다.
        val layoutManger = recyclerView.layoutManager
        if (layoutManger != null) {
            val count = layoutManger.childCount
            for (i in 0 until count) {
                val view = layoutManger.getChildAt(i)
                if (view != null && layoutManger.getPosition(view) == index) {

                    writeLog(31, "pos = ${layoutManger.getPosition(view)}")
                    writeLog(31, "zoomInImageFromThumb()")

                    // 실제 확대된 WebView 의 비트맵 이미지를 등록한다.
                    val webView: NAWebKitView? =
                        webBrowserView.webViewListAsList.find { it.itemIndex == index }
                    if (webView != null) {

                        // The same viewTag key is used when onInitialize clears the cache.
                        val key = webView.viewTag
                        var bitmap: Bitmap? = thumbnailCache?.get(key)

                        // 캐시에 이미지 없으면 새로 생성해서 넣어준다.
                        if (bitmap == null || thumbnailCache == null) {

                            // Draws the tab's view if there is one, and otherwise the WebView
                            // itself.
                            val drawing = webView.view ?: webView.webView
                            val b = Bitmap.createBitmap(drawing.width, drawing.height, Bitmap.Config.ARGB_8888)
                            val c = Canvas(b)
                            drawing.draw(c)

                            // 스케일 조정을 위해서 이미지를 다시 만든다.
                            val width = view.width
                            val height = view.height
                            bitmap = null
                            if (b != null && width != 0 && height != 0) {
                                val bmpWidth = b.width
                                val bmpHeight = b.height
                                // The image is scaled to the row width, with height scaled by the
                                // same factor. For example, a 1080×1920 capture in a 540 px wide
                                // row gets scale 0.5 and becomes 540×960.
                                val scale = width.toFloat() / bmpWidth
                                val scaleMatrix = Matrix()
                                scaleMatrix.postScale(scale, scale)
                                bitmap = Bitmap.createBitmap(b, 0, 0, bmpWidth, bmpHeight, scaleMatrix, false)
                                b.recycle()
                            }

                            // 생성된 이미지를 캐시에 저장한다.
                            thumbnailCache?.put(key, bitmap)
                        }

                        // 캐시에서 읽기 또는 새로 생성한 이미지를 등록한다.
                        expandedImageView.setImageBitmap(bitmap)

                    }

                    // Hands the row view and index to the expand animation, which runs after the
                    // image set above.
                    expandedImageView.post(ExpandAnimationRunnable(this, view, index))

                    return
                }
            }

            // 선택된 아이템이 보이지 않는 상태라면 에니메이션 없이 화면 전환한다.
            writeLog(31, "선택된 아이템이 보이지 않는 상태라면 에니메이션 없이 화면 전환한다.")
            // Reached only when no attached row matches index: tabs are swapped without any
            // animation.
            webBrowserView.replaceWebView(index)
            popBackStack()
        }
    }

    /**
     * 리스트 아이템을 화면에서 삭제한다.
     */
    fun removeItem(index: Int) {

        writeLog(31, "itemCloseButtonClick() $index")
        // removeAt throws if index is outside the list.
        thumbnailItems.removeAt(index)

        // 삭제된 위치에 맞춰 선택된 아이템 인덱스를 조정한다.
        if (index <= selectItemIndex) {
            if (index < selectItemIndex) {
                selectItemIndex--
            } else {
                selectItemIndex = thumbnailItems.size - 1
            }
        }

        writeLog(31, "selectItemIndex 재설정 = $selectItemIndex")
        thumbnailItems.forEachIndexed { i, item ->

            writeLog(31, "$i itemIndex = ${item.itemIndex}")
            // Renumbers itemIndex to the new list position so each item matches its adapter position
            // after the removal.
            item.itemIndex = i

            writeLog(31, "재설정 $i itemIndex = ${item.itemIndex}")
        }

        // If the last item was removed, the index now equals the size, so the refresh starts one
        // row earlier. For example, removing index 3 of 4 refreshes from 2.
        recyclerView.adapter?.notifyItemRemoved(index)
        // 재지정된 아이템들에 대해 갱신한다.
        if (index >= thumbnailItems.size) {
            recyclerView.adapter?.notifyItemRangeChanged(index -1,thumbnailItems.size)
        }
        else {
            recyclerView.adapter?.notifyItemRangeChanged(index,thumbnailItems.size)
        }

        // 마지막으로 실제 WebView 위젯을 제거한다.
        webBrowserView.closeWebView(index)

    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Rebuilds the grid for the new orientation's span count, scale type and row sizes.
        onInitialize()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onDestroy() {
        // Releases each tab's cached thumbnail and then empties the cache before the fragment is
        // destroyed.
        webBrowserView.webViewListAsList.forEach {
            thumbnailCache?.remove(it.viewTag)
        }
        thumbnailCache?.evictAll()
        super.onDestroy()
    }
}
