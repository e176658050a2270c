/*
 * Runs a live stream screen: a header with a back button, a 16:9 player area backed by a child
 * PlayerFragment, an HTML body in a WebView and, when comments are enabled, a comment bottom sheet
 * opened from a floating footer. All settings arrive in the arguments Bundle, which onCreateView
 * reads once before buildLayout creates every view in code, commits the player and starts
 * playback. State strings and errors reported by PlayerFragment are turned into loading and error
 * overlays, a five-second retry loop on a main-thread Handler, and the play/pause icon. Outside
 * code reaches the showing fragment through the static currentInstance and listener fields. The
 * close is reported at most once through onWillModalCloseListener, guarded by didFireWillClose and
 * shared by finishWithReason and onDestroy.
 */
package org.selnetia.plugins.nativeliveplayer

import android.animation.ValueAnimator
import android.content.Context
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Color
import android.graphics.Outline
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.view.animation.AccelerateDecelerateInterpolator
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import coil.load
import coil.transform.CircleCropTransformation
import com.google.android.material.bottomsheet.BottomSheetBehavior

/**
 * ライブ配信プレイヤーの Fragment。
 */
class LivePlayerFragment : Fragment() {

    /**
     * Shared by every instance: argument keys for building the Bundle, static listeners for
     * outbound events, and a handle to the fragment currently showing.
     */
    companion object {
        /**
         * Also the back stack entry name that finishWithReason pops inclusively, so the
         * transaction that shows this fragment has to be added to the back stack under this name
         * for the close to remove it.
         */
        const val TAG = "LivePlayerFragment"

        // Fragment に渡す引数のキー
        const val ARG_LIVE_ID = "live_id"
        /**
         * Only ARG_LIVE_ID is required by onCreateView. Each other string may be missing and
         * becomes null, to be replaced by a built-in color or label where one exists.
         * ARG_COMMENT_ENABLED and ARG_IS_LOGGED_IN default to false.
         */
        const val ARG_PLAYBACK_URL = "playback_url"
        const val ARG_PROVIDER = "provider"
        const val ARG_COMMENT_ENABLED = "comment_enabled"
        const val ARG_TITLE = "title"
        const val ARG_HTML = "html"
        /**
         * Color values are strings for Color.parseColor, such as "#RRGGBB" or "#AARRGGBB". A
         * missing or unparsable value falls back to that slot's default. Text and background
         * colors are also written into the body CSS exactly as given.
         */
        const val ARG_TEXT_COLOR = "text_color"
        const val ARG_BACKGROUND_COLOR = "background_color"
        const val ARG_COMMENT_BG_COLOR = "comment_bg_color"
        const val ARG_ARTIST_COMMENT_BG_COLOR = "artist_comment_bg_color"
        const val ARG_PRIMARY_COLOR = "primary_color"
        const val ARG_BORDER_COLOR = "border_color"
        const val ARG_TAB_BAR_BG_COLOR = "tab_bar_bg_color"
        const val ARG_INPUT_FIELD_BG_COLOR = "input_field_bg_color"
        const val ARG_LABEL_COMMENT_PLACEHOLDER = "label_comment_placeholder"
        const val ARG_LABEL_COMMENT_SUBMIT = "label_comment_submit"
        const val ARG_LABEL_COMMENT_TRIGGER = "label_comment_trigger"
        const val ARG_LABEL_COMMENT_SEND_ERROR = "label_comment_send_error"
        const val ARG_LABEL_COMMENT_MODAL_TITLE = "label_comment_modal_title"
        const val ARG_LABEL_COMMENT_FOOTER_TITLE = "label_comment_footer_title"
        /**
         * These five keys fill playerErrorMessages, keyed by player error codes such as
         * "ERROR_TIMEOUT" rather than by these key names.
         */
        const val ARG_PLAYER_ERROR_DEFAULT = "player_error_default"
        const val ARG_PLAYER_ERROR_TIMEOUT = "player_error_timeout"
        const val ARG_PLAYER_ERROR_NETWORK = "player_error_network"
        const val ARG_PLAYER_ERROR_NOT_AVAILABLE = "player_error_not_available"
        const val ARG_PLAYER_ERROR_NOT_SUPPORTED = "player_error_not_supported"
        const val ARG_CURRENT_USER_NAME = "current_user_name"
        const val ARG_CURRENT_USER_AVATAR_URL = "current_user_avatar_url"
        const val ARG_IS_LOGGED_IN = "is_logged_in"

        // Plugin との通信用コールバック
        var onErrorListener: ((message: String, code: String) -> Unit)? = null
        /**
         * Gets "userClosed" from the back button, the back press handler or onDestroy. Any other
         * reason passed to finishWithReason by outside code is forwarded unchanged.
         */
        var onWillModalCloseListener: ((reason: String) -> Unit)? = null
        var onCommentSubmitListener: ((text: String) -> Unit)? = null

        /**
         * Share of the 16:9 height kept while the keyboard is up. For example, a 607 px player
         * shrinks to (607 * 0.5).toInt() = 303 px.
         */
        private const val KEYBOARD_PLAYER_HEIGHT_RATIO = 0.5f

        /**
         * Set in onCreateView. onDestroyView clears it only while it still points to that
         * instance, so tearing down an older fragment does not wipe a newer one's registration.
         */
        var currentInstance: LivePlayerFragment? = null

        /**
         * The Bundle must hold ARG_LIVE_ID, or onCreateView throws when the view is created.
         */
        fun newInstance(args: Bundle): LivePlayerFragment {
            return LivePlayerFragment().apply { arguments = args }
        }
    }

    // --- 状態 ---
    private var liveId: String? = null
    private var playbackUrl: String? = null
    private var provider: String? = null
    private var commentEnabled: Boolean = false
    private var htmlBody: String? = null
    /**
     * True between enterFullscreen and exitFullscreen. It decides back handling, blocks keyboard
     * resizing and is passed to the footer policy.
     */
    private var isFullscreen: Boolean = false
    /**
     * Makes onWillModalCloseListener fire at most once per instance, whether finishWithReason or
     * onDestroy runs first.
     */
    private var didFireWillClose: Boolean = false
    /**
     * Set when the first loadAndPlay is issued. After that, startPlaybackIfPossible only refreshes
     * the overlay, and only the retry loop reloads the stream.
     */
    private var hasStartedPlayback: Boolean = false
    /**
     * Holds "pending" until playback is requested, then takes whatever PlayerFragment reports or
     * "error". Only "playing" and "error" are compared against, so any other value counts as still
     * loading.
     */
    private var currentPlayerState: String = "pending"
    private var lastErrorMessage: String? = null
    private var lastErrorCode: String? = null
    /**
     * Maps a player error code to display text. The "default" entry is the fallback when the code
     * has no entry of its own.
     */
    private var playerErrorMessages: Map<String, String> = emptyMap()
    /**
     * Latched the first time updateLoadingUI sees "playing" and never reset. After that, errors
     * show only the spinner and a NOT_AVAILABLE code no longer starts retries.
     */
    private var hasEverPlayed: Boolean = false
    /**
     * Non-null exactly while the retry loop is posted. scheduleStreamRetry also uses it as the
     * flag that prevents a second loop.
     */
    private var streamRetryRunnable: Runnable? = null
    private val streamRetryHandler = Handler(Looper.getMainLooper())
    private var currentUserName: String? = null
    /**
     * Latest list passed to updateComments, kept so a comment view created later starts with it.
     */
    private var pendingComments: List<CommentItem> = emptyList()
    /**
     * Full 16:9 height in pixels. Keyboard resizing scales from it, and restorePlayerAspectRatio
     * recomputes it after the width changes.
     */
    private var originalPlayerHeight: Int = 0
    /**
     * Last keyboard state seen by the insets listener. A resize runs only when a new insets pass
     * differs from it.
     */
    private var isKeyboardVisible: Boolean = false
    private var playerResizeAnimator: ValueAnimator? = null
    /**
     * Whether the current gesture can still count as a tap outside the comment input.
     * onRootDispatchTouch sets it on down and clears it on moves past the slop, on up and on
     * cancel.
     */
    private var outsideTapCandidate: Boolean = false
    private var outsideTapDownRawX: Float = 0f
    private var outsideTapDownRawY: Float = 0f

    // --- View参照 ---
    private var fragmentRootLayout: View? = null
    private var contentCoordinator: CoordinatorLayout? = null
    private var headerBar: LinearLayout? = null
    private var playerArea: FrameLayout? = null
    private var playerControlsOverlay: FrameLayout? = null
    private var loadingContainer: LinearLayout? = null
    private var loadingIndicator: ProgressBar? = null
    private var loadingErrorText: TextView? = null

    private var commentBottomSheetView: CommentBottomSheetView? = null
    private var bottomSheetBehavior: BottomSheetBehavior<CommentBottomSheetView>? = null
    private var playPauseButton: ImageButton? = null
    private var fullscreenButton: ImageButton? = null
    private var commentFooterButton: View? = null
    /**
     * Footer bottom margin before the navigation bar inset is added. The insets listener adds that
     * inset to this base value.
     */
    private var commentFooterBaseMarginPx: Int = 0
    private var playerFragment: PlayerFragment? = null
    private var backPressedCallback: OnBackPressedCallback? = null
    private var bodyWebView: WebView? = null
    private var windowConfigSaver: WindowConfigSaver? = null
    /**
     * Taken from the background color at creation. exitFullscreen applies it again because the
     * status bar was hidden in between.
     */
    private var isHeaderBgLight: Boolean = true
    /**
     * Tracks whether the controls overlay is faded in. Taps toggle it, and hideControlsRunnable
     * clears it.
     */
    private var controlsVisible: Boolean = true

    /**
     * One stored instance, so scheduleHideControls can cancel a pending hide by identity before
     * posting a new one.
     */
    private val hideControlsRunnable = Runnable {
        controlsVisible = false
        playerControlsOverlay?.animate()?.alpha(0f)?.setDuration(200)?.start()
    }

    /**
     * Reads every argument into fields or locals, registers currentInstance, applies window
     * settings and portrait lock, then builds the views. Fields are set first because buildLayout
     * reads commentEnabled, htmlBody, playbackUrl, pendingComments and currentUserName directly.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Fails at once with IllegalStateException when no Bundle was set, rather than reading
        // nulls for every key.
        val args = checkNotNull(arguments) { "LivePlayerFragment requires arguments" }

        // error throws IllegalStateException when live_id is absent, so no views are built without
        // it.
        liveId = args.getString(ARG_LIVE_ID) ?: error("liveId is required")
        playbackUrl = args.getString(ARG_PLAYBACK_URL)
        provider = args.getString(ARG_PROVIDER)
        commentEnabled = args.getBoolean(ARG_COMMENT_ENABLED, false)
        val title = args.getString(ARG_TITLE)
        htmlBody = args.getString(ARG_HTML)
        val textColor = args.getString(ARG_TEXT_COLOR)
        val backgroundColor = args.getString(ARG_BACKGROUND_COLOR)
        val commentBgColor = args.getString(ARG_COMMENT_BG_COLOR)
        val artistCommentBgColor = args.getString(ARG_ARTIST_COMMENT_BG_COLOR)
        val primaryColor = args.getString(ARG_PRIMARY_COLOR)
        val borderColor = args.getString(ARG_BORDER_COLOR)
        val tabBarBgColor = args.getString(ARG_TAB_BAR_BG_COLOR)
        val inputFieldBgColor = args.getString(ARG_INPUT_FIELD_BG_COLOR)
        val labelCommentPlaceholder = args.getString(ARG_LABEL_COMMENT_PLACEHOLDER)
        val labelCommentSubmit = args.getString(ARG_LABEL_COMMENT_SUBMIT)
        val labelCommentTrigger = args.getString(ARG_LABEL_COMMENT_TRIGGER)
        val labelCommentSendError = args.getString(ARG_LABEL_COMMENT_SEND_ERROR)
        val labelCommentModalTitle = args.getString(ARG_LABEL_COMMENT_MODAL_TITLE)
        val labelCommentFooterTitle = args.getString(ARG_LABEL_COMMENT_FOOTER_TITLE)
        // Example: if only the network label is supplied, it is stored under both "ERROR_NETWORK"
        // and "ERROR_NETWORK_IO". Any other code then falls through to "default" if present, else
        // to the player's own message.
        playerErrorMessages = buildMap {
            args.getString(ARG_PLAYER_ERROR_DEFAULT)?.let { put("default", it) }
            args.getString(ARG_PLAYER_ERROR_TIMEOUT)?.let { put("ERROR_TIMEOUT", it) }
            args.getString(ARG_PLAYER_ERROR_NETWORK)?.let {
                put("ERROR_NETWORK", it)
                put("ERROR_NETWORK_IO", it)
            }
            args.getString(ARG_PLAYER_ERROR_NOT_AVAILABLE)?.let { put("ERROR_NOT_AVAILABLE", it) }
            args.getString(ARG_PLAYER_ERROR_NOT_SUPPORTED)?.let { put("ERROR_NOT_SUPPORTED", it) }
        }
        currentUserName = args.getString(ARG_CURRENT_USER_NAME)
        val currentUserAvatarUrl = args.getString(ARG_CURRENT_USER_AVATAR_URL)
        val isLoggedIn = args.getBoolean(ARG_IS_LOGGED_IN, false)

        currentInstance = this

        // WindowConfig を適用
        val act = requireActivity()
        // apply here pairs with restore in onDestroyView, so whatever the saver changes lasts for
        // this view's lifetime only.
        windowConfigSaver = WindowConfigSaver(act).also { it.apply() }

        // 背景色の明るさからステータスバーのアイコン色を判定
        isHeaderBgLight = isColorLight(backgroundColor)
        // Light backgrounds request dark status bar icons. "#FFFFFF" gives luminance 255 and dark
        // icons, while "#333333" gives 51 and light icons.
        WindowCompat.getInsetsController(act.window, act.window.decorView)
            .isAppearanceLightStatusBars = isHeaderBgLight

        // ライブ配信中は縦向き固定（動画フルスクリーン時のみ横向き解除）
        act.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        // buildLayout also commits the child PlayerFragment and calls startPlaybackIfPossible, so
        // playback is requested during view creation.
        return buildLayout(
            inflater.context, title, textColor, backgroundColor, commentBgColor, artistCommentBgColor,
            primaryColor, borderColor, tabBarBgColor, inputFieldBgColor,
            labelCommentPlaceholder, labelCommentSubmit, labelCommentTrigger, labelCommentSendError,
            labelCommentModalTitle, labelCommentFooterTitle,
            currentUserAvatarUrl, isLoggedIn
        )
    }

    /**
     * Registers the back handler once the view exists. Tying it to viewLifecycleOwner removes it
     * with the view, and onDestroy also removes it.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Created enabled and never disabled, so every back press while this view exists reaches
        // this handler.
        backPressedCallback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                val behavior = bottomSheetBehavior
                // Back unwinds one layer per press. An expanded comment sheet is hidden first,
                // then fullscreen is left, and only then is the screen closed.
                if (behavior != null && behavior.state == BottomSheetBehavior.STATE_EXPANDED) {
                    behavior.state = BottomSheetBehavior.STATE_HIDDEN
                } else if (isFullscreen) {
                    // 横向きフルスクリーン中の戻るボタン → 縦向きに戻す
                    exitFullscreen()
                } else {
                    finishWithReason("userClosed")
                }
            }
        }
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, backPressedCallback!!)
    }

    /**
     * レイアウト全体を構築する
     */
    private fun buildLayout(
        ctx: Context,
        title: String?,
        textColor: String?,
        backgroundColor: String?,
        commentBgColor: String?,
        artistCommentBgColor: String?,
        primaryColor: String?,
        borderColor: String?,
        tabBarBgColor: String?,
        inputFieldBgColor: String?,
        labelCommentPlaceholder: String?,
        labelCommentSubmit: String?,
        labelCommentTrigger: String?,
        labelCommentSendError: String?,
        labelCommentModalTitle: String?,
        labelCommentFooterTitle: String?,
        currentUserAvatarUrl: String?,
        isLoggedIn: Boolean
    ): View {
        // Each color falls back to its default both when the string is null and when parseColor
        // throws on it, so a bad value cannot abort the build.
        val textColorInt = try { Color.parseColor(textColor ?: "#222222") } catch (_: Exception) { Color.parseColor("#222222") }
        val bgColorInt = try { Color.parseColor(backgroundColor ?: "#FFFFFF") } catch (_: Exception) { Color.parseColor("#FFFFFF") }
        val commentBgColorInt = try { Color.parseColor(commentBgColor ?: "#efefef") } catch (_: Exception) { Color.parseColor("#efefef") }
        val borderColorInt = try { Color.parseColor(borderColor ?: "#E0E0E0") } catch (_: Exception) { Color.parseColor("#E0E0E0") }
        val inputBgColorInt = try { Color.parseColor(inputFieldBgColor ?: "#efefef") } catch (_: Exception) { Color.parseColor("#efefef") }
        // Scale from dp to pixels. At density 2.75, the 48 dp header becomes 132 px and the 12 dp
        // padding becomes 33 px.
        val density = ctx.resources.displayMetrics.density

        // ルート（コメントフッターを重ねて表示する）
        val root = LivePlayerRootLayout(ctx).apply {
            setBackgroundColor(0xFF111111.toInt())
            // Clickable and focusable, so touches and focus that no child takes stop at the root.
            isClickable = true
            isFocusable = true
            onDispatchTouchEventObserver = { ev ->
                onRootDispatchTouch(ev)
            }
        }

        val headerHeight = (48 * density).toInt()
        val paddingPx = (12 * density).toInt()

        // PlayerFragment 用コンテナ
        val playerFragmentContainer = FrameLayout(ctx).apply {
            // The generated id lets the childFragmentManager transaction place PlayerFragment in
            // this container.
            id = View.generateViewId()
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT
            )
        }

        fragmentRootLayout = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT
            )
            setBackgroundColor(bgColorInt)
            // Consumes all insets and turns them into padding: the status bar at the top and the
            // larger of keyboard and navigation bar at the bottom. For example, a 900 px keyboard
            // over a 63 px navigation bar gives 900 px bottom padding.
            ViewCompat.setOnApplyWindowInsetsListener(this) { view, insets ->
                val statusInsets = insets.getInsets(WindowInsetsCompat.Type.statusBars())
                val navigationInsets = insets.getInsets(WindowInsetsCompat.Type.navigationBars())
                val imeInsets = insets.getInsets(WindowInsetsCompat.Type.ime())

                // ステータスバーとナビゲーションバー/キーボードの余白を view に適用
                view.setPadding(0, statusInsets.top, 0, maxOf(imeInsets.bottom, navigationInsets.bottom))

                // The footer sits in the root, outside this padded layout, so its margin gets the
                // navigation inset separately. layoutParams is reassigned only when the value
                // changes, which avoids a relayout on every insets pass.
                commentFooterButton?.let { footer ->
                    val layoutParams = footer.layoutParams as? FrameLayout.LayoutParams ?: return@let
                    val desiredBottomMargin = commentFooterBaseMarginPx + navigationInsets.bottom
                    if (layoutParams.bottomMargin != desiredBottomMargin) {
                        layoutParams.bottomMargin = desiredBottomMargin
                        footer.layoutParams = layoutParams
                    }
                }

                // キーボードの表示/非表示を検出してプレイヤーサイズを変更
                val keyboardVisible = imeInsets.bottom > 0
                // Only a change in keyboard state resizes the player. Repeated insets with the
                // same state, for example while the keyboard animates, are ignored.
                if (keyboardVisible != isKeyboardVisible) {
                    isKeyboardVisible = keyboardVisible
                    updatePlayerHeightForKeyboard(keyboardVisible)
                    // キーボードが閉じた後、保留中のスクロールを反映する
                    if (!keyboardVisible) {
                        commentBottomSheetView?.flushScrollAfterImeIdleIfNeeded()
                    }
                }
                // Returning CONSUMED keeps children from applying these insets again, since the
                // padding already covers them.
                WindowInsetsCompat.CONSUMED
            }

            // === プレイヤーエリア（CoordinatorLayout の外） ===

            // カスタムヘッダーバー
            headerBar = LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, headerHeight
                )
                setBackgroundColor(bgColorInt)

                val backButton = ImageButton(ctx).apply {
                    setImageResource(androidx.appcompat.R.drawable.abc_ic_ab_back_material)
                    setColorFilter(Color.DKGRAY)
                    setBackgroundColor(Color.TRANSPARENT)
                    setPadding(paddingPx, paddingPx, paddingPx, paddingPx)
                    layoutParams = LinearLayout.LayoutParams(headerHeight, headerHeight)
                    contentDescription = "戻る"
                    setOnClickListener { finishWithReason("userClosed") }
                }
                addView(backButton)

                if (title != null) {
                    val titleText = TextView(ctx).apply {
                        text = title
                        setTextColor(textColorInt)
                        textSize = 16f
                        isSingleLine = true
                        layoutParams = LinearLayout.LayoutParams(
                            0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f
                        )
                    }
                    addView(titleText)
                }
            }
            addView(headerBar)

            // プレイヤーエリア（16:9）— CoordinatorLayout の外に配置
            val screenWidth = Resources.getSystem().displayMetrics.widthPixels
            // No layout has run yet, so the physical display width stands in for the view width. A
            // 1080 px display gives 1080 * 9 / 16 = 607 px after integer division.
            val playerHeight = screenWidth * 9 / 16
            originalPlayerHeight = playerHeight

            playerArea = FrameLayout(ctx).apply {
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, playerHeight
                )
                setBackgroundColor(Color.BLACK)
            }

            // Child order sets drawing order: the player container at the bottom, the loading
            // overlay above it and the controls overlay on top.
            playerArea?.addView(playerFragmentContainer)

            // ローディング / エラーオーバーレイ
            val loading = LinearLayout(ctx).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER_HORIZONTAL
                layoutParams = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT
                ).apply {
                    gravity = Gravity.CENTER
                }
            }
            loadingIndicator = ProgressBar(ctx).apply {
                isIndeterminate = true
            }
            loading.addView(loadingIndicator)

            loadingErrorText = TextView(ctx).apply {
                setTextColor(Color.WHITE)
                textSize = 14f
                gravity = Gravity.CENTER
                setPadding((16 * density).toInt(), (8 * density).toInt(), (16 * density).toInt(), 0)
                // Hidden until updateLoadingUI reports an error that happens before the first
                // playback.
                visibility = View.GONE
            }
            loading.addView(loadingErrorText)

            playerArea?.addView(loading)
            loadingContainer = loading

            // コントロールオーバーレイ（タップで表示/非表示、ローディング完了でクリック可能に）
            val overlay = FrameLayout(ctx).apply {
                layoutParams = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT
                )
                // Clickable so a tap anywhere on the video toggles the controls. updateLoadingUI
                // turns this off while a pre-playback error is shown.
                isClickable = true
                setOnClickListener { toggleControlsVisibility() }
            }
            // A 128 dp square with 16 dp padding on each side, centered over the video.
            val playBtnSize = (128 * density).toInt()
            val playBtnPadding = (16 * density).toInt()
            playPauseButton = ImageButton(ctx).apply {
                setImageResource(R.drawable.ic_pause_24)
                setColorFilter(Color.WHITE)
                val typedValue = TypedValue()
                // Resolves the theme's borderless ripple, so the press effect is drawn without a
                // rectangular background.
                context.theme.resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, typedValue, true)
                setBackgroundResource(typedValue.resourceId)
                setPadding(playBtnPadding, playBtnPadding, playBtnPadding, playBtnPadding)
                layoutParams = FrameLayout.LayoutParams(playBtnSize, playBtnSize).apply {
                    gravity = Gravity.CENTER
                }
                contentDescription = "再生/一時停止"
                isClickable = true
                isFocusable = true
                // Does nothing until the player fragment exists. After toggling, it reads
                // isPlaying back for the icon and restarts the 2.5 s hide countdown.
                setOnClickListener {
                    playerFragment?.let {
                        it.togglePlayPause()
                        updatePlayPauseIcon()
                        scheduleHideControls()
                    }
                }
            }
            overlay.addView(playPauseButton)

            // フルスクリーンボタン（右下）
            fullscreenButton = ImageButton(ctx).apply {
                setImageResource(R.drawable.ic_fullscreen_24)
                setColorFilter(Color.WHITE)
                val typedValue = TypedValue()
                context.theme.resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, typedValue, true)
                setBackgroundResource(typedValue.resourceId)
                setPadding(paddingPx, paddingPx, paddingPx, paddingPx)
                layoutParams = FrameLayout.LayoutParams(
                    headerHeight, headerHeight
                ).apply {
                    gravity = Gravity.BOTTOM or Gravity.END
                    setMargins(paddingPx, paddingPx, paddingPx, paddingPx)
                }
                contentDescription = "フルスクリーン"
                isClickable = true
                isFocusable = true
                // Each press also restarts the hide countdown, so the controls stay visible for
                // 2.5 s after the switch.
                setOnClickListener {
                    toggleFullscreen()
                    scheduleHideControls()
                }
            }
            overlay.addView(fullscreenButton)

            playerArea?.addView(overlay)
            playerControlsOverlay = overlay
            addView(playerArea)
            // === CoordinatorLayout を contentCoordinator の変数として参照 ===
            contentCoordinator = CoordinatorLayout(ctx).apply {
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f
                )
            }

            // 本文 WebView（CoordinatorLayout の内側に配置）
            bodyWebView = WebView(ctx).apply {
                layoutParams = CoordinatorLayout.LayoutParams(
                    CoordinatorLayout.LayoutParams.MATCH_PARENT, CoordinatorLayout.LayoutParams.MATCH_PARENT
                )
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = true
                settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
                setBackgroundColor(bgColorInt)

                // 80 CSS px of bottom padding keeps the end of the body clear of the floating
                // footer, but only when comments are enabled.
                val bottomPadding = if (commentEnabled) 80 else 0
                // A null or empty body loads nothing, which leaves a blank WebView in the
                // background color.
                if (!htmlBody.isNullOrEmpty()) {
                    val html = wrapHtml(
                        htmlBody!!, title, textColor ?: "#222222",
                        backgroundColor ?: "#FFFFFF", bottomPadding
                    )
                    // The base URL gives the inline document an https origin, which relative links
                    // and resources in the body resolve against.
                    loadDataWithBaseURL("https://localhost", html, "text/html", "utf-8", null)
                }
            }
            contentCoordinator?.addView(bodyWebView)

            // コメントUI（CoordinatorLayout の内側に配置）— BottomSheetBehavior
            if (commentEnabled) {
                // Receives the raw color and label strings rather than the parsed ints, so it gets
                // null for any value that was not supplied.
                val commentView = CommentBottomSheetView(
                    ctx,
                    textColor,
                    backgroundColor,
                    commentBgColor,
                    artistCommentBgColor,
                    primaryColor,
                    borderColor,
                    tabBarBgColor,
                    inputFieldBgColor,
                    labelCommentPlaceholder,
                    labelCommentSubmit,
                    currentUserName,
                    isLoggedIn,
                    labelCommentSendError,
                    labelCommentModalTitle
                ).apply {
                    layoutParams = CoordinatorLayout.LayoutParams(
                        CoordinatorLayout.LayoutParams.MATCH_PARENT,
                        CoordinatorLayout.LayoutParams.MATCH_PARENT
                    ).apply {
                        // Setting the behavior through the layout params is what lets
                        // BottomSheetBehavior.from below find it. from throws if the view's params
                        // carry no BottomSheetBehavior.
                        behavior = BottomSheetBehavior<CommentBottomSheetView>()
                    }
                    // Submitted text goes straight to the static onCommentSubmitListener. The
                    // outcome comes back later through handleCommentResult.
                    setOnCommentSubmit { text ->
                        onCommentSubmitListener?.invoke(text)
                    }
                }
                contentCoordinator?.addView(commentView)
                commentBottomSheetView = commentView

                // BottomSheetBehavior の設定
                val behavior = BottomSheetBehavior.from(commentView).apply {
                    // Peek height 0 together with skipCollapsed and isHideable leaves two
                    // practical states, hidden and expanded, and the sheet starts hidden.
                    peekHeight = 0
                    isHideable = true
                    skipCollapsed = true
                    isFitToContents = true
                    state = BottomSheetBehavior.STATE_HIDDEN
                }
                behavior.addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
                    override fun onStateChanged(bottomSheet: View, newState: Int) {
                        // Footer visibility is decided on every state change from the fullscreen
                        // flag and whether the sheet is now hidden.
                        val showFooter = FullscreenCommentPolicy.shouldShowFooter(
                            isFullscreen,
                            newState == BottomSheetBehavior.STATE_HIDDEN
                        )
                        commentFooterButton?.visibility = if (showFooter) View.VISIBLE else View.GONE
                        // Each time the sheet expands, the comment view is scrolled to its bottom.
                        if (newState == BottomSheetBehavior.STATE_EXPANDED) {
                            commentView.scrollToBottom()
                        }
                    }
                    override fun onSlide(bottomSheet: View, slideOffset: Float) {}
                })
                bottomSheetBehavior = behavior

                // BottomSheet からの閉じるリクエストを接続
                commentView.setOnCollapseRequest {
                    // A collapse request hides the sheet, which runs onStateChanged above and lets
                    // the policy bring the footer back.
                    behavior.state = BottomSheetBehavior.STATE_HIDDEN
                }

                // Applies comments that arrived through updateComments before this view existed.
                if (pendingComments.isNotEmpty()) {
                    commentView.updateComments(pendingComments)
                }
            }
            addView(contentCoordinator)
        }
        root.addView(fragmentRootLayout)

        if (commentEnabled) {
            // A single 6 dp radius is shared by the footer background, its outline clip and, as an
            // int, the vertical padding of the input pill.
            val radiusPx = (6 * density)
            commentFooterButton = LinearLayout(ctx).apply {
                orientation = LinearLayout.VERTICAL
                layoutParams = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT
                ).apply {
                    gravity = Gravity.BOTTOM
                    setMargins(paddingPx, paddingPx, paddingPx, paddingPx)
                }
                background = GradientDrawable().apply {
                    setColor(commentBgColorInt)
                    cornerRadius = radiusPx
                }
                elevation = 8 * density
                isClickable = true
                isFocusable = true
                val tv = TypedValue()
                context.theme.resolveAttribute(android.R.attr.selectableItemBackground, tv, true)
                // A foreground ripple gives press feedback over the children without replacing the
                // rounded background drawable.
                foreground = resources.getDrawable(tv.resourceId, ctx.theme)
                setOnClickListener { showCommentModal() }

                // フッター全体をラウンドクリップ（子ビューが上角をはみ出さないように）
                clipToOutline = true
                // The outline uses the same radius as the background, so clipToOutline trims
                // children at exactly the drawn corners.
                outlineProvider = object : ViewOutlineProvider() {
                    override fun getOutline(view: View, outline: Outline) {
                        outline.setRoundRect(0, 0, view.width, view.height, radiusPx)
                    }
                }

                // 上部: タイトル
                val footerTitle = 14 * density
                // 14 dp serves twice: as the title's side padding and as the corner radius of the
                // input pill.
                val footerTitlePadH = footerTitle.toInt()
                val footerTitlePadTop = (10 * density).toInt()
                // Scales with scaledDensity, so this padding grows with the user's font size
                // setting, unlike the dp values around it.
                val footerTitlePadBottom = (3.25f * ctx.resources.displayMetrics.scaledDensity).toInt()
                addView(TextView(ctx).apply {
                    text = labelCommentFooterTitle ?: "生配信コメント"
                    setTextColor(textColorInt)
                    textSize = 13f
                    setPadding(footerTitlePadH, footerTitlePadTop, footerTitlePadH, footerTitlePadBottom)
                    layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    )
                })

                // 下部: アバター + 入力欄
                val footerSpacingPx = (8 * density).toInt()
                val footerRow = LinearLayout(ctx).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.BOTTOM
                    layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    )
                    setPadding(paddingPx, 0, paddingPx, footerSpacingPx)
                }
                val footerAvatarSize = (28 * density).toInt()
                val footerAvatarMargin = (2 * density).toInt()
                footerRow.addView(ImageView(ctx).apply {
                    val params = LinearLayout.LayoutParams(footerAvatarSize, footerAvatarSize).apply {
                        marginEnd = footerSpacingPx
                        bottomMargin = footerAvatarMargin
                    }
                    layoutParams = params
                    scaleType = ImageView.ScaleType.CENTER_CROP
                    // With no URL the profile icon is set directly. With one, Coil loads and
                    // circle-crops the image and shows the same icon while loading and if loading
                    // fails.
                    if (!currentUserAvatarUrl.isNullOrEmpty()) {
                        load(currentUserAvatarUrl) {
                            crossfade(true)
                            transformations(CircleCropTransformation())
                            placeholder(R.drawable.ic_user_profile)
                            error(R.drawable.ic_user_profile)
                        }
                    } else {
                        setImageResource(R.drawable.ic_user_profile)
                    }
                })
                val footerInputRadius = radiusPx.toInt()
                // A TextView styled as an input, not an editable field. A tap anywhere on the
                // footer calls showCommentModal.
                footerRow.addView(TextView(ctx).apply {
                    text = labelCommentTrigger ?: "コメントを入力..."
                    setTextColor(0xFF999999.toInt())
                    textSize = 13f
                    setPadding(paddingPx, footerInputRadius, paddingPx, footerInputRadius)
                    layoutParams = LinearLayout.LayoutParams(
                        0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f
                    )
                    background = GradientDrawable().apply {
                        setColor(inputBgColorInt)
                        cornerRadius = footerTitle
                    }
                })
                addView(footerRow)
            }
            // Added after fragmentRootLayout, so the footer draws over the content at the bottom
            // of the root.
            root.addView(commentFooterButton)
            // Same value as the margin set in the params. The insets listener then adds the
            // navigation bar inset to it.
            commentFooterBaseMarginPx = paddingPx
        }

        // プレイヤーFragmentを追加
        playerFragment = PlayerFragment.newInstance().apply {
            onStateChanged = { state ->
                activity?.runOnUiThread {
                    currentPlayerState = state
                    // Reaching "playing" stops any pending retry loop.
                    if (state == "playing") {
                        streamRetryRunnable?.let { streamRetryHandler.removeCallbacks(it) }
                        streamRetryRunnable = null
                    }
                    updateLoadingUI()
                    updatePlayPauseIcon()
                }
            }
            onPlayerError = { message, code ->
                activity?.runOnUiThread {
                    lastErrorMessage = message
                    lastErrorCode = code
                    currentPlayerState = "error"
                    // A NOT_AVAILABLE code before the first successful play starts the retry loop,
                    // and any other error ends it. For example, "ERROR_NOT_AVAILABLE" on first
                    // load retries every 5 s, while "ERROR_NETWORK" does not.
                    if (code.contains("NOT_AVAILABLE", ignoreCase = true) && !hasEverPlayed) {
                        scheduleStreamRetry()
                    } else {
                        streamRetryRunnable?.let { streamRetryHandler.removeCallbacks(it) }
                        streamRetryRunnable = null
                    }
                    updateLoadingUI()
                }
            }
        }
        // commit schedules the transaction instead of running it, so the child is not attached yet
        // when startPlaybackIfPossible calls loadAndPlay just below.
        childFragmentManager.beginTransaction()
            .add(playerFragmentContainer.id, playerFragment!!)
            .commit()

        // 自動再生を build 直後に発火させる
        startPlaybackIfPossible()
        updateLoadingUI()
        // Starts the first countdown, so the controls fade out 2.5 s after the screen opens unless
        // they are touched.
        scheduleHideControls()

        return root
    }

    /**
     * 再生URLがあれば再生を開始する。
     * 既に再生を開始している場合はローディング UI の更新のみ行う。
     */
    private fun startPlaybackIfPossible() {
        // Playback is requested once per fragment. Every later call only refreshes the overlay.
        if (hasStartedPlayback) {
            updateLoadingUI()
            return
        }
        val url = playbackUrl
        // Without a URL the state stays as it is. updateSource can supply one later and calls this
        // again.
        if (url == null) {
            updateLoadingUI()
            return
        }
        // From this point loadAndPlay is only issued again by the retry loop, which reads
        // playbackUrl each time it runs.
        hasStartedPlayback = true
        currentPlayerState = "loading"
        playerFragment?.loadAndPlay(url)
        updateLoadingUI()
    }

    /**
     * コメントリストを更新する
     */
    fun updateComments(comments: List<CommentItem>) {
        // Stored even when a comment view exists, so a view built later, for example after the
        // view is recreated, starts from the latest list.
        pendingComments = comments
        commentBottomSheetView?.updateComments(comments)
    }

    /**
     * プレイヤーの再生URLを更新する
     */
    fun updateSource(liveId: String, playbackUrl: String, provider: String) {
        // Fields are written on the calling thread, and the refresh runs on the UI thread. Once
        // playback has started, startPlaybackIfPossible does not reload, so only the retry loop
        // would pick up the new URL.
        this.liveId = liveId
        this.playbackUrl = playbackUrl
        this.provider = provider
        activity?.runOnUiThread {
            updateLoadingUI()
            startPlaybackIfPossible()
        }
    }

    /**
     * ローディング UI の表示を更新する。
     */
    private fun updateLoadingUI() {
        // Works in two modes split by hasEverPlayed. Before the first play, errors show text and
        // disable the controls. After it, any state other than playing shows only the spinner, and
        // the controls stay usable.
        if (currentPlayerState == "playing") {
            hasEverPlayed = true
        }

        if (hasEverPlayed) {
            playerControlsOverlay?.isClickable = true
            if (currentPlayerState == "playing") {
                loadingContainer?.visibility = View.GONE
            } else {
                loadingContainer?.visibility = View.VISIBLE
                loadingIndicator?.visibility = View.VISIBLE
                loadingErrorText?.visibility = View.GONE
            }
            return
        }

        loadingContainer?.visibility =
            if (currentPlayerState == "playing") View.GONE else View.VISIBLE

        if (currentPlayerState == "error") {
            val retrying = lastErrorCode?.contains("NOT_AVAILABLE", ignoreCase = true) == true
            // Looks up text in order: the message for the error code, then the "default" label,
            // then the player's raw message. A code of "ERROR_FOO" with a default label supplied
            // shows that label.
            val message = (lastErrorCode?.let { playerErrorMessages[it] } ?: playerErrorMessages["default"]) ?: lastErrorMessage
            // While a NOT_AVAILABLE retry is pending, the spinner stays visible beside the
            // message.
            loadingIndicator?.visibility = if (retrying) View.VISIBLE else View.GONE
            loadingErrorText?.text = message
            loadingErrorText?.visibility = View.VISIBLE
            playerControlsOverlay?.isClickable = false
            // The controls are faded out and made unclickable, so the error text is all that shows
            // over the video.
            playerControlsOverlay?.alpha = 0f
            playPauseButton?.isClickable = false
            fullscreenButton?.isClickable = false
        } else {
            // Any state that is not an error before the first play, such as "pending" or
            // "loading", shows the spinner and re-enables the controls.
            loadingIndicator?.visibility = View.VISIBLE
            loadingErrorText?.visibility = View.GONE
            playerControlsOverlay?.isClickable = true
            playPauseButton?.isClickable = true
            fullscreenButton?.isClickable = true
        }
    }

    /**
     * コメント送信結果をUIに通知する
     */
    fun handleCommentResult(success: Boolean, error: String?) {
        // Runs on the UI thread and is dropped if the fragment has no activity.
        activity?.runOnUiThread {
            commentBottomSheetView?.handleCommentResult(success, error)
        }
    }

    /**
     * Hides the footer directly instead of waiting for the sheet's state callback.
     */
    private fun showCommentModal() {
        bottomSheetBehavior?.state = BottomSheetBehavior.STATE_EXPANDED
        commentFooterButton?.visibility = View.GONE
    }

    /**
     * 再生/一時停止のアイコンを更新する
     */
    private fun updatePlayPauseIcon() {
        // Does nothing until the player fragment has been created.
        val player = playerFragment ?: return
        playPauseButton?.setImageResource(
            if (player.isPlaying) R.drawable.ic_pause_24 else R.drawable.ic_play_arrow_24
        )
    }

    /**
     * stream idle 時の定期リトライをスケジュール
     */
    private fun scheduleStreamRetry() {
        // Repeated NOT_AVAILABLE errors reuse the running loop instead of stacking several.
        if (streamRetryRunnable != null) return
        streamRetryRunnable = object : Runnable {
            // Posts itself again every 5000 ms whatever happens, and skips the reload while the
            // state is "playing". It stops only when removeCallbacks runs, from the "playing"
            // state, a different error or onDestroyView.
            override fun run() {
                val url = playbackUrl
                if (url != null && currentPlayerState != "playing") {
                    playerFragment?.loadAndPlay(url)
                }
                streamRetryHandler.postDelayed(this, 5000)
            }
        }
        streamRetryHandler.postDelayed(streamRetryRunnable!!, 5000)
    }

    /**
     * プレイヤーコントロール（再生/一時停止・フルスクリーン）の表示/非表示を切り替える
     */
    private fun toggleControlsVisibility() {
        // Only showing the controls schedules an auto-hide. Hiding them by tap leaves them hidden
        // until the next tap.
        val overlay = playerControlsOverlay ?: return
        if (controlsVisible) {
            controlsVisible = false
            overlay.animate().alpha(0f).setDuration(200).start()
        } else {
            controlsVisible = true
            overlay.animate().alpha(1f).setDuration(200).start()
            scheduleHideControls()
        }
    }

    /**
     * 一定時間後にコントロールを自動的に非表示にする
     */
    private fun scheduleHideControls() {
        // Removes any pending hide first, so each call restarts the full 2500 ms countdown.
        playerControlsOverlay?.removeCallbacks(hideControlsRunnable)
        playerControlsOverlay?.postDelayed(hideControlsRunnable, 2500)
    }

    /**
     * フルスクリーンを切り替える
     */
    private fun toggleFullscreen() {
        if (isFullscreen) {
            exitFullscreen()
        } else {
            enterFullscreen()
        }
    }

    /**
     * フルスクリーンに入る
     */
    private fun enterFullscreen() {
        isFullscreen = true
        val act = activity ?: return

        // フルスクリーン中はコメント入力を終了し、ポップアップ・フッターを非表示
        commentBottomSheetView?.hideKeyboard()
        // Hiding the sheet triggers onStateChanged, where the footer policy reads isFullscreen.
        // That is why the flag is set at the top of the method.
        bottomSheetBehavior?.state = BottomSheetBehavior.STATE_HIDDEN

        // フルスクリーン時は横向きを許可
        act.requestedOrientation = FullscreenOrientationPolicy.requestedOrientation(true)

        // With header and content gone, the player is the only visible child, so MATCH_PARENT lets
        // it fill the screen.
        headerBar?.visibility = View.GONE
        contentCoordinator?.visibility = View.GONE
        commentFooterButton?.visibility = View.GONE

        // プレイヤーエリアを全画面に広げる
        playerArea?.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT
        )

        val wic = WindowCompat.getInsetsController(act.window, act.window.decorView)
        // Hides both system bars. exitFullscreen brings back only the status bar.
        wic.hide(WindowInsetsCompat.Type.statusBars() or WindowInsetsCompat.Type.navigationBars())

        // layoutParams 変更後に再度インセット適用を要求
        requestWindowInsets()

        fullscreenButton?.setImageResource(R.drawable.ic_fullscreen_exit_24)
    }

    /**
     * フルスクリーンを終了する
     */
    private fun exitFullscreen() {
        isFullscreen = false
        val act = activity ?: return

        // 縦向きに戻す
        act.requestedOrientation = FullscreenOrientationPolicy.requestedOrientation(false)

        headerBar?.visibility = View.VISIBLE
        contentCoordinator?.visibility = View.VISIBLE
        // The sheet is hidden again so that no sheet opened before fullscreen reappears.
        bottomSheetBehavior?.state = BottomSheetBehavior.STATE_HIDDEN
        // The footer is also shown directly, because setting an already hidden sheet to hidden may
        // not trigger onStateChanged.
        commentFooterButton?.visibility = View.VISIBLE

        val wic = WindowCompat.getInsetsController(act.window, act.window.decorView)
        wic.show(WindowInsetsCompat.Type.statusBars())
        // The navigation bar stays hidden after fullscreen ends. The status bar returns with icon
        // contrast taken from isHeaderBgLight.
        wic.hide(WindowInsetsCompat.Type.navigationBars())
        wic.isAppearanceLightStatusBars = isHeaderBgLight

        // layoutParams 変更後に再度インセット適用を要求
        requestWindowInsets()

        fullscreenButton?.setImageResource(R.drawable.ic_fullscreen_24)

        // プレイヤーの高さを 16:9 で再計算
        restorePlayerAspectRatio()
    }

    /**
     * ウィンドウインセットの再適用を要求する（layoutParams 変更後などに呼ぶ）
     */
    private fun requestWindowInsets() {
        // Requests insets now and again in a post that runs after the pending layout, so the
        // listener also sees the layout produced by the new params.
        val act = activity ?: return
        val layout = fragmentRootLayout ?: return
        ViewCompat.requestApplyInsets(act.window.decorView)
        ViewCompat.requestApplyInsets(layout)
        // post で layout 完了後にも再適用
        layout.post {
            ViewCompat.requestApplyInsets(act.window.decorView)
            ViewCompat.requestApplyInsets(layout)
        }
    }

    /**
     * 16:9 アスペクト比を保つ（回転後に幅比が崩れないようにする）
     */
    private fun restorePlayerAspectRatio() {
        // Posting waits for layout, so width reflects the new orientation. Example: a 1920 px
        // width gives 1080 px, or 540 px while the keyboard is up outside fullscreen.
        playerArea?.post {
            val screenW = playerArea?.width ?: Resources.getSystem().displayMetrics.widthPixels
            val correctH = screenW * 9 / 16
            originalPlayerHeight = correctH
            val h = if (isKeyboardVisible && !isFullscreen) (correctH * KEYBOARD_PLAYER_HEIGHT_RATIO).toInt() else correctH
            val params = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, h
            )
            playerArea?.layoutParams = params
        }
    }

    /**
     * 背景色が明るいかどうかを判定する
     */
    private fun isColorLight(hex: String?): Boolean {
        val color = try { Color.parseColor(hex ?: "#FFFFFF") } catch (_: Exception) { Color.parseColor("#FFFFFF") }
        val r = Color.red(color)
        val g = Color.green(color)
        val b = Color.blue(color)
        // Weighted luma on the 0 to 255 scale. "#808080" gives 128 and counts as dark, "#CCCCCC"
        // gives 204 and counts as light. A null or invalid value is parsed as white and counts as
        // light.
        val luminance = 0.299 * r + 0.587 * g + 0.114 * b
        return luminance > 153 // 60% threshold
    }

    /**
     * コンフィグ変更（回転等）時にプレイヤー高さを再計算し、インセットを再適用する
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        // Runs only when the activity handles the configuration change itself instead of being
        // recreated. In fullscreen the player already fills the screen, so only the insets are
        // refreshed.
        super.onConfigurationChanged(newConfig)
        if (!isFullscreen) {
            restorePlayerAspectRatio()
        }
        // 回転後にインセット再適用を要求
        requestWindowInsets()
    }

    /**
     * キーボード表示/非表示に応じて playerArea の高さをアニメーション変更する。
     */
    private fun updatePlayerHeightForKeyboard(show: Boolean) {
        // Skipped in fullscreen, so the keyboard never shrinks a fullscreen player.
        if (isFullscreen) return // フルスクリーン時は変更しない
        val area = playerArea ?: return
        val targetHeight = if (show) {
            (originalPlayerHeight * KEYBOARD_PLAYER_HEIGHT_RATIO).toInt()
        } else {
            originalPlayerHeight
        }
        // Before the first layout, height is 0, so current equals target and the method returns
        // without animating. Example: height 607 with the keyboard appearing animates 607 to 303
        // over 200 ms.
        val currentHeight = area.height.takeIf { it > 0 } ?: targetHeight
        if (currentHeight == targetHeight) return
        // Cancels a resize still running, so two animators never write the height in turns.
        playerResizeAnimator?.cancel()
        ValueAnimator.ofInt(currentHeight, targetHeight).apply {
            duration = 200
            interpolator = AccelerateDecelerateInterpolator()
            addUpdateListener { animator ->
                val params = area.layoutParams as? LinearLayout.LayoutParams ?: return@addUpdateListener
                params.height = animator.animatedValue as Int
                area.layoutParams = params
            }
            start()
        }.also { playerResizeAnimator = it }
    }

    /**
     * コメント入力中、入力欄の外をタップしたらキーボードを閉じる。
     */
    private fun onRootDispatchTouch(event: MotionEvent) {
        // Sees every touch on the root before its children. It tells a tap from a drag so that
        // scrolling does not close the keyboard.
        val commentView = commentBottomSheetView

        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                outsideTapDownRawX = event.rawX
                outsideTapDownRawY = event.rawY
                // A gesture qualifies only if the comment input has focus and
                // shouldIgnoreOutsideTap does not exclude the raw screen point where it began.
                outsideTapCandidate = commentView != null &&
                    commentView.isCommentInputFocused() &&
                    !commentView.shouldIgnoreOutsideTap(event.rawX, event.rawY)
            }
            MotionEvent.ACTION_UP -> {
                // Focus is checked again on release because it may have changed during the
                // gesture.
                if (outsideTapCandidate && commentView != null && commentView.isCommentInputFocused()) {
                    commentView.hideKeyboard()
                }
                outsideTapCandidate = false
            }
            MotionEvent.ACTION_MOVE -> {
                // タッチスロップを超えて動いたらタップとみなさない
                if (outsideTapCandidate) {
                    val dx = event.rawX - outsideTapDownRawX
                    val dy = event.rawY - outsideTapDownRawY
                    val slop = ViewConfiguration.get(requireContext()).scaledTouchSlop
                    // Compares squared distances to avoid a square root. With a slop of 24 px, a
                    // move of 15 by 20 gives 625, which exceeds 576 and cancels the tap.
                    if (dx * dx + dy * dy > slop * slop) {
                        outsideTapCandidate = false
                    }
                }
            }
            MotionEvent.ACTION_CANCEL -> outsideTapCandidate = false
            else -> Unit
        }
    }

    /**
     * HTML をラップして WebView に読み込み可能な完全な HTML を生成する。
     */
    private fun wrapHtml(
        body: String,
        title: String?,
        textColor: String,
        bgColor: String,
        bottomPaddingDp: Int = 0
    ): String {
        // Inserts the values into the template as given: colors into CSS, and title and body into
        // markup. With a device-width viewport, the bottom padding in CSS px equals dp. The 56.25%
        // bottom padding keeps embedded videos at 16:9.
        return """
<!DOCTYPE html><html><head>
<meta charset="utf-8"><meta name="viewport" content="width=device-width, initial-scale=1, maximum-scale=1, user-scalable=no">
<style>
* { box-sizing: border-box; }
body { margin: 0; padding: 0 0 ${bottomPaddingDp}px 0; background: $bgColor; color: $textColor; -webkit-user-select: none; user-select: none; -webkit-touch-callout: none; font-family: "Roboto", "Helvetica Neue", sans-serif; }
p, h1, h2, h3, h4, h5, h6 { margin: 0; padding: 0; }
a { color: inherit; }
.video-meta { padding: 24px 0; }
.video-meta-title { font-size: 20px; line-height: 1.5; padding: 0 16px; color: $textColor; font-weight: bold; }
.wysiwyg { font-size: 14px; line-height: 1.75; padding: 30px 16px; color: $textColor; font-family: "Roboto", "Helvetica Neue", sans-serif; }
.wysiwyg a { color: #3880ff; text-decoration: underline; }
.wysiwyg p { line-height: 1.75; } .wysiwyg p + p { margin-top: 24px; }
.wysiwyg h1, .wysiwyg h2, .wysiwyg h3, .wysiwyg h4 { font-weight: normal; line-height: 1.75; }
.wysiwyg h1 { font-size: 24px; } .wysiwyg h2 { font-size: 20px; } .wysiwyg h3 { font-size: 18px; } .wysiwyg h4 { font-size: 16px; }
.wysiwyg img { display: block; height: auto; margin: 16px 0; width: 100%; }
.wysiwyg dl { font-size: 14px; } .wysiwyg dl + dl { margin: 40px 0 0; }
.wysiwyg dt { font-weight: bold; margin-bottom: 4px; } .wysiwyg dd { line-height: 1.5; margin: 0; }
.wysiwyg iframe { max-width: 100%; }
.wysiwyg .uploaded-video, .wysiwyg .yt-video { height: 0; padding-bottom: 56.25%; position: relative; width: 100%; }
.wysiwyg .uploaded-video > span, .wysiwyg .yt-video > span { bottom: 0; display: block; left: 0; position: absolute; right: 0; top: 0; }
.wysiwyg .uploaded-video iframe, .wysiwyg .yt-video iframe { display: block !important; height: 100% !important; width: 100% !important; }
.wysiwyg hr { background: #e0e0e0; border: none; height: 1px; margin: 16px 0; }
</style></head><body>
<div class="video-meta">${if (title != null) """<div class="video-meta-title">$title</div>""" else ""}<div class="wysiwyg">$body</div></div>
</body></html>
        """.trimIndent()
    }

    /**
     * Fragment を終了する。
     */
    fun finishWithReason(reason: String) {
        // Shares the once-only flag with onDestroy, so a reason reported here prevents a second
        // "userClosed" at destruction.
        if (!didFireWillClose) {
            didFireWillClose = true
            onWillModalCloseListener?.invoke(reason)
        }

        // popBackStack throws IllegalStateException after state is saved, so it is skipped then.
        // The listener still fires, but the fragment stays in place.
        parentFragmentManager.let { fm ->
            if (!fm.isStateSaved) {
                fm.popBackStack(TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE)
            }
        }
    }

    /**
     * Stops the retry loop, destroys the WebView, cancels any resize and restores the saved window
     * config. It clears currentInstance only while it still refers to this fragment.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        streamRetryRunnable?.let { streamRetryHandler.removeCallbacks(it) }
        streamRetryRunnable = null
        bodyWebView?.destroy()
        bodyWebView = null
        fragmentRootLayout = null
        playerResizeAnimator?.cancel()
        playerResizeAnimator = null
        windowConfigSaver?.restore()
        windowConfigSaver = null
        if (currentInstance === this) {
            currentInstance = null
        }
    }

    /**
     * Reports "userClosed" if nothing was reported earlier, for example when the host removes the
     * fragment without calling finishWithReason.
     */
    override fun onDestroy() {
        super.onDestroy()
        backPressedCallback?.remove()
        backPressedCallback = null
        // まだ発火していなければ willClose を発火する
        if (!didFireWillClose) {
            didFireWillClose = true
            onWillModalCloseListener?.invoke("userClosed")
        }
    }
}
