/*
 * Hosts a live stream in a portrait screen: a native player area sized 16:9 at the top, an HTML
 * description in a WebView below it, and, when comments are enabled, a floating footer that opens
 * a comment bottom sheet. onCreate reads the intent extras and hands them to setupLayout, which
 * builds the whole view tree in code, attaches PlayerFragment and starts playback once a URL is
 * known. The fragment's state and error callbacks set currentPlayerState, and updateLoadingUI and
 * updatePlayPauseIcon redraw from it. Host code reaches the running screen through the companion's
 * currentInstance and static listeners, pushing in comments, a late playback source and comment
 * results. Fullscreen, picture-in-picture and the keyboard each rewrite the player area's layout
 * params and the visibility of header, content and footer, while a window insets listener keeps
 * the padding in step.
 */
package org.selnetia.plugins.nativeliveplayer

import android.animation.ValueAnimator
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.AccelerateDecelerateInterpolator
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

import coil.load
import coil.transform.CircleCropTransformation

import com.google.android.material.bottomsheet.BottomSheetBehavior

class LiveStreamingActivity : AppCompatActivity() {
  /**
   * Intent extra keys read in onCreate and setupLayout. Only EXTRA_LIVE_ID is required; any other
   * extra may be absent and then falls back to a default, a null field or a missing map entry.
   * Color extras are strings handed to Color.parseColor, such as "#RRGGBB".
   */
  companion object {
    const val EXTRA_LIVE_ID = "live_id"
    const val EXTRA_PLAYBACK_URL = "playback_url"
    const val EXTRA_PROVIDER = "provider"
    const val EXTRA_COMMENT_ENABLED = "comment_enabled"
    const val EXTRA_TITLE = "title"
    const val EXTRA_HTML = "html"
    const val EXTRA_TEXT_COLOR = "text_color"
    const val EXTRA_BACKGROUND_COLOR = "background_color"
    const val EXTRA_COMMENT_BG_COLOR = "comment_bg_color"
    const val EXTRA_ARTIST_COMMENT_BG_COLOR = "artist_comment_bg_color"
    const val EXTRA_PRIMARY_COLOR = "primary_color"
    const val EXTRA_BORDER_COLOR = "border_color"
    const val EXTRA_TAB_BAR_BG_COLOR = "tab_bar_bg_color"
    const val EXTRA_INPUT_FIELD_BG_COLOR = "input_field_bg_color"
    const val EXTRA_LABEL_COMMENT_PLACEHOLDER = "label_comment_placeholder"
    const val EXTRA_LABEL_COMMENT_SUBMIT = "label_comment_submit"
    const val EXTRA_LABEL_COMMENT_TRIGGER = "label_comment_trigger"
    const val EXTRA_LABEL_COMMENT_SEND_ERROR = "label_comment_send_error"
    const val EXTRA_LABEL_COMMENT_MODAL_TITLE = "label_comment_modal_title"
    const val EXTRA_LABEL_COMMENT_FOOTER_TITLE = "label_comment_footer_title"
    const val EXTRA_PLAYER_ERROR_DEFAULT = "player_error_default"
    const val EXTRA_PLAYER_ERROR_TIMEOUT = "player_error_timeout"
    const val EXTRA_PLAYER_ERROR_NETWORK = "player_error_network"
    const val EXTRA_PLAYER_ERROR_NOT_AVAILABLE = "player_error_not_available"
    const val EXTRA_PLAYER_ERROR_NOT_SUPPORTED = "player_error_not_supported"
    const val EXTRA_CURRENT_USER_NAME = "current_user_name"
    const val EXTRA_CURRENT_USER_AVATAR_URL = "current_user_avatar_url"
    const val EXTRA_IS_LOGGED_IN = "is_logged_in"

    /**
     * Set in onCreate before the live id check. It is cleared in onDestroy only while it still
     * points at the destroyed instance, so destroying an older activity does not clear a newer
     * one's registration.
     */
    var currentInstance: LiveStreamingActivity? = null
    /**
     * Called by finishWithReason just before finish(); every call inside this class passes
     * "userClosed".
     */
    var onWillModalCloseListener: ((String) -> Unit)? = null
    /**
     * Receives the raw message and code from PlayerFragment on the UI thread, after they are
     * stored. The friendly text from playerErrorMessages is only used on screen.
     */
    var onErrorListener: ((message: String, code: String) -> Unit)? = null
    /**
     * Gets the text submitted in the comment sheet; the outcome is expected back through
     * handleCommentResult.
     */
    var onCommentSubmitListener: ((String) -> Unit)? = null
  }

  private var liveId: String? = null
  private var playbackUrl: String? = null
  private var provider: String? = null
  private var commentEnabled: Boolean = false
  /**
   * Holds the last full list given to updateComments. Each call replaces the previous list, and
   * the list is replayed into the sheet when setupLayout creates it.
   */
  private var pendingComments: List<CommentItem> = emptyList()
  private var currentUserName: String? = null

  private var webView: WebView? = null
  private var commentBottomSheetView: CommentBottomSheetView? = null
  private var bottomSheetBehavior: BottomSheetBehavior<CommentBottomSheetView>? = null
  private var playPauseButton: ImageButton? = null
  private var fullscreenButton: ImageButton? = null
  private var headerBar: LinearLayout? = null
  private var commentFooterButton: View? = null
  private var playerControlsOverlay: FrameLayout? = null
  private var loadingIndicator: ProgressBar? = null
  private var loadingErrorText: TextView? = null
  private var playerFragment: PlayerFragment? = null
  private var playerArea: FrameLayout? = null
  private var loadingContainer: LinearLayout? = null
  /**
   * Player height for the normal 16:9 layout and the base that the keyboard shrink scales. It is
   * recomputed from the measured width in restorePlayerAspectRatio.
   */
  private var originalPlayerHeight: Int = 0

  /**
   * Together with pipVisible, decides whether the player covers the screen; the insets listener,
   * the sheet callback and the keyboard resize all check these flags.
   */
  private var isFullscreen = false
  /**
   * Mirrors the last onPictureInPictureModeChanged value, set through updatePictureInPictureUI.
   */
  private var pipVisible = false
  private var pictureInPicture: LivePictureInPicture? = null

  /**
   * The strings set in this class are "pending", "loading" and "error", plus whatever
   * PlayerFragment reports through onStateChanged. Only "playing" and "error" are ever compared.
   */
  private var currentPlayerState: String = "pending"
  /**
   * Latched in startPlaybackIfPossible, so loadAndPlay runs at most once per activity, even if
   * updateSource later supplies another URL.
   */
  private var hasStartedPlayback: Boolean = false
  /**
   * Latched in updateLoadingUI on the first "playing" state. From then on the loading and error
   * overlay stays hidden, even if a later error arrives.
   */
  private var hasEverPlayed: Boolean = false
  private var lastErrorMessage: String? = null
  private var lastErrorCode: String? = null
  /**
   * Keyed by the error code from onPlayerError, plus "default". A key exists only when its extra
   * was passed.
   */
  private var playerErrorMessages: Map<String, String> = emptyMap()
  private var isKeyboardVisible: Boolean = false
  private var htmlBody: String? = null
  private var contentCoordinator: CoordinatorLayout? = null
  private var bodyWebView: WebView? = null
  private var playerResizeAnimator: ValueAnimator? = null
  /**
   * Fraction of originalPlayerHeight kept while the keyboard is up. A 1080 px wide area is 1080 *
   * 9 / 16 = 607 px tall, and 607 * 0.5 = 303.5 truncates to 303 px.
   */
  private val keyboardPlayerHeightRatio = 0.5f
  private var controlsVisible = true
  /**
   * Posted by scheduleHideControls; fades the overlay to alpha 0 over 200 ms. Only alpha changes,
   * so the invisible overlay still takes the tap that brings the controls back.
   */
  private val hideControlsRunnable = Runnable {
    controlsVisible = false
    playerControlsOverlay?.animate()?.alpha(0f)?.setDuration(200)?.start()
  }
  private var insetsAwareRootLayout: View? = null
  /**
   * Footer's own bottom margin before the insets listener adds the navigation bar height. It stays
   * 0 when comments are disabled and no footer exists.
   */
  private var commentFooterBaseMarginPx: Int = 0

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    // Content is drawn behind the system bars, and the insets listener in setupLayout adds the
    // padding for them. The navigation bar starts hidden and only shows for a moment after a
    // swipe.
    WindowCompat.setDecorFitsSystemWindows(window, false)
    WindowCompat.getInsetsController(window, window.decorView).apply {
      isAppearanceLightStatusBars = false
      hide(WindowInsetsCompat.Type.navigationBars())
      systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    }

    // Registered before the live id check, so a screen that finishes at once is still
    // currentInstance until its onDestroy runs.
    currentInstance = this

    // Without a live id nothing is built: finish() and the early return skip layout, player and
    // picture-in-picture setup.
    liveId = intent.getStringExtra(EXTRA_LIVE_ID) ?: run {
      finish()
      return
    }
    // May be null; playback then waits until updateSource supplies a URL.
    playbackUrl = intent.getStringExtra(EXTRA_PLAYBACK_URL)
    provider = intent.getStringExtra(EXTRA_PROVIDER)
    commentEnabled = intent.getBooleanExtra(EXTRA_COMMENT_ENABLED, false)

    val title = intent.getStringExtra(EXTRA_TITLE)
    htmlBody = intent.getStringExtra(EXTRA_HTML)
    val textColor = intent.getStringExtra(EXTRA_TEXT_COLOR)
    val bgColor = intent.getStringExtra(EXTRA_BACKGROUND_COLOR)
    val commentBgColor = intent.getStringExtra(EXTRA_COMMENT_BG_COLOR)
    val artistCommentBgColor = intent.getStringExtra(EXTRA_ARTIST_COMMENT_BG_COLOR)
    val primaryColor = intent.getStringExtra(EXTRA_PRIMARY_COLOR)
    val borderColor = intent.getStringExtra(EXTRA_BORDER_COLOR)
    val tabBarBgColor = intent.getStringExtra(EXTRA_TAB_BAR_BG_COLOR)
    val inputFieldBgColor = intent.getStringExtra(EXTRA_INPUT_FIELD_BG_COLOR)
    val labelCommentPlaceholder = intent.getStringExtra(EXTRA_LABEL_COMMENT_PLACEHOLDER)
    val labelCommentSubmit = intent.getStringExtra(EXTRA_LABEL_COMMENT_SUBMIT)
    val labelCommentTrigger = intent.getStringExtra(EXTRA_LABEL_COMMENT_TRIGGER)
    val labelCommentSendError = intent.getStringExtra(EXTRA_LABEL_COMMENT_SEND_ERROR)

    // 呼び出し側から渡された player エラーメッセージマップを構築
    playerErrorMessages = buildMap {
      // A missing extra leaves its key out. updateLoadingUI then falls back to "default", and
      // after that to the raw player message.
      intent.getStringExtra(EXTRA_PLAYER_ERROR_DEFAULT)?.let { put("default", it) }
      intent.getStringExtra(EXTRA_PLAYER_ERROR_TIMEOUT)?.let { put("ERROR_TIMEOUT", it) }
      intent.getStringExtra(EXTRA_PLAYER_ERROR_NETWORK)?.let {
        // ERROR_NETWORK_IO にも ERROR_NETWORK と同じメッセージを使う
        put("ERROR_NETWORK", it)
        put("ERROR_NETWORK_IO", it)
      }
      intent.getStringExtra(EXTRA_PLAYER_ERROR_NOT_AVAILABLE)?.let { put("ERROR_NOT_AVAILABLE", it) }
      intent.getStringExtra(EXTRA_PLAYER_ERROR_NOT_SUPPORTED)?.let { put("ERROR_NOT_SUPPORTED", it) }
    }

    // コメント欄用のユーザー情報
    currentUserName = intent.getStringExtra(EXTRA_CURRENT_USER_NAME)
    // Only used for the footer avatar; a null or empty URL shows the built-in profile icon.
    val currentUserAvatarUrl = intent.getStringExtra(EXTRA_CURRENT_USER_AVATAR_URL)
    val isLoggedIn = intent.getBooleanExtra(EXTRA_IS_LOGGED_IN, false)

    // Portrait is the normal state; enterFullscreen and exitFullscreen switch orientation through
    // FullscreenOrientationPolicy.
    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

    // Keeps the screen on during the stream. With edge-to-edge drawing, the keyboard height
    // reaches the layout as IME insets, which the listener in setupLayout turns into bottom
    // padding.
    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    window.setSoftInputMode(
      WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
    )

    // Must run before the lines below, because it assigns playerArea and playerFragment, which the
    // layout listener and the picture-in-picture helper use.
    setupLayout(
      title, textColor, bgColor, commentBgColor, artistCommentBgColor,
      primaryColor, borderColor, tabBarBgColor, inputFieldBgColor,
      labelCommentPlaceholder, labelCommentSubmit, labelCommentTrigger, labelCommentSendError,
      currentUserAvatarUrl, isLoggedIn,
    )

    // The two lambdas read playerArea and playerFragment when they are called, not now, so later
    // reassignments are seen.
    pictureInPicture = LivePictureInPicture(
      this,
      { playerArea },
      { playerFragment },
    )
    // Any layout change of the player area, such as a resize for fullscreen, keyboard or
    // orientation, calls update(). It is also called once right away.
    playerArea?.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
      pictureInPicture?.update()
    }
    pictureInPicture?.update()
  }

  /**
   * Builds the view tree in code. A root FrameLayout holds a vertical outer layout (header, player
   * area, content coordinator) and, when comments are enabled, a footer floating over its bottom.
   * Views needed later are kept in fields. The method ends by setting the content view, attaching
   * PlayerFragment, starting playback if possible and starting the control auto-hide timer.
   */
  private fun setupLayout(
    title: String?,
    textColor: String?,
    bgColor: String?,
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
    currentUserAvatarUrl: String?,
    isLoggedIn: Boolean,
  ) {
    // 色のパース（不正な場合はデフォルト値を使用）
    fun parseColorSafe(colorStr: String?, default: String): Int {
      // A null or unparsable string falls back to the default; for example "#12" throws and gives
      // the default instead. The default itself is parsed without a guard, so it has to be a valid
      // color.
      val safeStr = colorStr ?: default
      return try {
        Color.parseColor(safeStr)
      } catch (_: Exception) {
        Color.parseColor(default)
      }
    }

    val textColorParsed = parseColorSafe(textColor, "#222222")
    val bgColorParsed = parseColorSafe(bgColor, "#FFFFFF")
    val commentBgColorParsed = parseColorSafe(commentBgColor, "#efefef")
    val borderColorParsed = parseColorSafe(borderColor, "#E0E0E0")
    val inputFieldBgColorParsed = parseColorSafe(inputFieldBgColor, "#efefef")

    // dp values are truncated to whole pixels: at density 2.75, 12 dp is 33 px and 14 dp is 38.5,
    // so 38 px.
    val density = resources.displayMetrics.density
    val dp8 = (8 * density).toInt()
    val dp12 = (12 * density).toInt()
    val dp14 = (14 * density).toInt()
    val dp16 = (16 * density).toInt()
    val dp48 = (48 * density).toInt()
    val dp128 = (128 * density).toInt()
    // Used as CSS px of bottom padding in the HTML so the floating footer does not cover the end
    // of the text; it is 0 when comments are disabled.
    val bodyBottomPadDp = 80 // コメント入力欄の高さ分

    // A FrameLayout root lets the footer sit on top of outerLayout instead of taking space inside
    // it.
    val rootLayout = FrameLayout(this).apply {
      setBackgroundColor(Color.parseColor("#111111"))
    }

    val outerLayout = LinearLayout(this).apply {
      orientation = LinearLayout.VERTICAL
      layoutParams = FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT,
        FrameLayout.LayoutParams.MATCH_PARENT,
      )
      setBackgroundColor(bgColorParsed)
    }
    // Kept for requestWindowInsets and for clearing the padding when entering picture-in-picture.
    insetsAwareRootLayout = outerLayout

    // システムバー / IME の insets を padding とフッターの余白に反映し、キーボード表示を検出する
    ViewCompat.setOnApplyWindowInsetsListener(outerLayout) { v, windowInsets ->
      val statusBarInsets = windowInsets.getInsets(WindowInsetsCompat.Type.statusBars())
      // Top padding follows the status bar. Bottom padding is the larger of keyboard and
      // navigation bar, so the content shrinks above the keyboard: with a 126 px bar and an 800 px
      // keyboard, the bottom padding is 800.
      val navBarInsets = windowInsets.getInsets(WindowInsetsCompat.Type.navigationBars())
      val imeInsets = windowInsets.getInsets(WindowInsetsCompat.Type.ime())

      if (pipVisible) {
        // PIP 中は余白を除去してプレイヤーを全面に表示する
        v.setPadding(0, 0, 0, 0)
      } else {
        v.setPadding(0, statusBarInsets.top, 0, maxOf(imeInsets.bottom, navBarInsets.bottom))
      }

      // footer の offset は子 LayoutParams.bottomMargin に直接反映し、システムナビ分だけ持ち上げる
      commentFooterButton?.let { footer ->
        (footer.layoutParams as? FrameLayout.LayoutParams)?.let { fp ->
          val targetBottom = commentFooterBaseMarginPx + navBarInsets.bottom
          if (fp.bottomMargin != targetBottom) {
            fp.bottomMargin = targetBottom
            footer.layoutParams = fp
          }
        }
      }

      // Only a change in keyboard visibility resizes the player, so repeated insets passes while
      // the keyboard stays open do not restart the animation.
      val keyboardVisible = imeInsets.bottom > 0
      if (keyboardVisible != isKeyboardVisible) {
        isKeyboardVisible = keyboardVisible
        updatePlayerHeightForKeyboard(keyboardVisible)
      }
      // Consumed here, so child views do not pad for the same insets a second time.
      WindowInsetsCompat.CONSUMED
    }

    // ヘッダー (戻るボタン + タイトル)
    val headerBarHeight = dp48
    // 48 dp tall; the back button is a 48 dp square inside it.
    val header = LinearLayout(this).apply {
      orientation = LinearLayout.HORIZONTAL
      gravity = Gravity.CENTER_VERTICAL
      layoutParams = LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        headerBarHeight,
      )
      setBackgroundColor(bgColorParsed)
    }
    headerBar = header

    // 戻るボタン
    val backButton = ImageButton(this).apply {
      // Goes through finishWithReason, so the player stops and the host is told before the screen
      // closes.
      setImageResource(androidx.appcompat.R.drawable.abc_ic_ab_back_material)
      setColorFilter(Color.DKGRAY)
      setBackgroundColor(Color.TRANSPARENT)
      setPadding(dp12, dp12, dp12, dp12)
      layoutParams = LinearLayout.LayoutParams(headerBarHeight, headerBarHeight)
      contentDescription = "戻る"
      setOnClickListener { finishWithReason("userClosed") }
    }
    header.addView(backButton)

    // ヘッダータイトル
    if (title != null) {
      // Added only when a title exists. Zero width with weight 1 makes it take the space left
      // after the back button.
      val headerTitle = TextView(this).apply {
        text = title
        setTextColor(textColorParsed)
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        setSingleLine(true)
        layoutParams = LinearLayout.LayoutParams(
          0,
          LinearLayout.LayoutParams.WRAP_CONTENT,
          1f,
        )
      }
      header.addView(headerTitle)
    }

    outerLayout.addView(header)

    // 16:9 アスペクト比でプレイヤーエリアを確保（ネイティブView上に表示）
    val screenWidth = Resources.getSystem().displayMetrics.widthPixels
    // Uses the full display width, so 1080 px gives 607 px. restorePlayerAspectRatio later
    // recomputes the height from the area's measured width.
    val playerHeight = screenWidth * 9 / 16
    originalPlayerHeight = playerHeight
    val playerAreaView = FrameLayout(this).apply {
      layoutParams = LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        playerHeight,
      )
      setBackgroundColor(Color.BLACK)
    }
    playerArea = playerAreaView

    // PlayerFragment をホストする FrameLayout
    val fragmentContainerId = View.generateViewId()
    // The container needs a generated id because the fragment transaction below adds
    // PlayerFragment by container id.
    val fragmentContainer = FrameLayout(this).apply {
      id = fragmentContainerId
      layoutParams = FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT,
        FrameLayout.LayoutParams.MATCH_PARENT,
      )
    }
    playerAreaView.addView(fragmentContainer)
    // ローディング表示: プログレスとエラーテキストをまとめたコンテナ (中央揃え、初期表示)
    // エラー時はプログレスを隠してエラーテキストのみ表示する
    val loadingColumn = LinearLayout(this).apply {
      // Holds the spinner and the error text in one centered column. updateLoadingUI shows one or
      // the other and hides the column once playback has begun.
      orientation = LinearLayout.VERTICAL
      gravity = Gravity.CENTER_HORIZONTAL
      layoutParams = FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.WRAP_CONTENT,
        FrameLayout.LayoutParams.WRAP_CONTENT,
      ).apply { gravity = Gravity.CENTER }
    }
    val progress = ProgressBar(this).apply {
      isIndeterminate = true
    }
    loadingIndicator = progress
    loadingColumn.addView(progress)

    // エラー時に差し替え表示するテキスト（初期非表示）
    val errorText = TextView(this).apply {
      setTextColor(Color.WHITE)
      setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
      gravity = Gravity.CENTER
      setPadding(dp16, dp8, dp16, 0)
      visibility = View.GONE
    }
    loadingErrorText = errorText
    loadingColumn.addView(errorText)

    playerAreaView.addView(loadingColumn)
    loadingContainer = loadingColumn

    // コントロールオーバーレイ (再生/一時停止/フルスクリーン) - フラグメントの上に配置
    val controlsOverlay = FrameLayout(this).apply {
      // Added after the fragment container and loading column, so it lies on top and receives taps
      // first. A tap anywhere else on the player toggles the controls.
      layoutParams = FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT,
        FrameLayout.LayoutParams.MATCH_PARENT,
      )
      isClickable = true
      setOnClickListener { toggleControlsVisibility() }
    }

    // 中央: 再生/一時停止ボタン
    val playPauseBtn = ImageButton(this).apply {
      // Starts with the pause icon. updatePlayPauseIcon corrects it from PlayerFragment.isPlaying
      // on each state change and after each toggle. Each press also restarts the 2.5 s hide timer.
      setImageResource(R.drawable.ic_pause_24)
      setColorFilter(Color.WHITE)
      val outValue = TypedValue()
      context.theme.resolveAttribute(
        android.R.attr.selectableItemBackgroundBorderless, outValue, true,
      )
      setBackgroundResource(outValue.resourceId)
      setPadding(dp16, dp16, dp16, dp16)
      layoutParams = FrameLayout.LayoutParams(dp128, dp128).apply {
        gravity = Gravity.CENTER
      }
      contentDescription = "再生/一時停止"
      isClickable = true
      isFocusable = true
      setOnClickListener {
        playerFragment?.let {
          it.togglePlayPause()
          updatePlayPauseIcon()
          scheduleHideControls()
        }
      }
    }
    playPauseButton = playPauseBtn
    controlsOverlay.addView(playPauseBtn)

    // 右下: フルスクリーンボタン
    val fullscreenBtn = ImageButton(this).apply {
      // Toggles fullscreen and restarts the hide timer; the icon is swapped in enterFullscreen and
      // exitFullscreen.
      setImageResource(R.drawable.ic_fullscreen_24)
      setColorFilter(Color.WHITE)
      val outValue = TypedValue()
      context.theme.resolveAttribute(
        android.R.attr.selectableItemBackgroundBorderless, outValue, true,
      )
      setBackgroundResource(outValue.resourceId)
      setPadding(dp12, dp12, dp12, dp12)
      layoutParams = FrameLayout.LayoutParams(dp48, dp48).apply {
        gravity = Gravity.BOTTOM or Gravity.END
        setMargins(dp12, dp12, dp12, dp12)
      }
      contentDescription = "フルスクリーン"
      isClickable = true
      isFocusable = true
      setOnClickListener {
        toggleFullscreen()
        scheduleHideControls()
      }
    }
    fullscreenButton = fullscreenBtn
    controlsOverlay.addView(fullscreenBtn)

    playerAreaView.addView(controlsOverlay)
    playerControlsOverlay = controlsOverlay

    outerLayout.addView(playerAreaView)

    // CoordinatorLayout (WebView + BottomSheet)
    val coordinatorLayout = CoordinatorLayout(this).apply {
      // Zero height with weight 1 gives the content area all the vertical space below the player.
      // Both the WebView and the bottom sheet live in it.
      layoutParams = LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        0,
        1f,
      )
    }
    contentCoordinator = coordinatorLayout

    // WebView
    val wv = WebView(this).apply {
      // JavaScript and DOM storage are turned on for the embedded description, and mixed-content
      // compatibility mode is set.
      layoutParams = CoordinatorLayout.LayoutParams(
        CoordinatorLayout.LayoutParams.MATCH_PARENT,
        CoordinatorLayout.LayoutParams.MATCH_PARENT,
      )
      settings.javaScriptEnabled = true
      settings.domStorageEnabled = true
      settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
      setBackgroundColor(bgColorParsed)
    }

    if (!htmlBody.isNullOrEmpty()) {
      val wrappedHtml = wrapHtml(
        htmlBody!!,
        title, textColor ?: "#222222",
        bgColor ?: "#FFFFFF",
        if (commentEnabled) bodyBottomPadDp else 0,
      )
      wv.loadDataWithBaseURL("https://localhost", wrappedHtml, "text/html", "utf-8", null)
    }

    coordinatorLayout.addView(wv)
    webView = wv
    bodyWebView = wv

    // コメント入力欄
    if (commentEnabled) {
      // Only built when comments are enabled. Otherwise every sheet field stays null, and the
      // null-safe calls on them do nothing.
      val bottomSheetView = CommentBottomSheetView(
        this,
        textColor, bgColor, commentBgColor, artistCommentBgColor,
        primaryColor, borderColor, tabBarBgColor, inputFieldBgColor,
        labelCommentPlaceholder, labelCommentSubmit,
        currentUserName,
        isLoggedIn,
        labelCommentSendError,
        intent.getStringExtra(EXTRA_LABEL_COMMENT_MODAL_TITLE),
      ).also { view ->
        view.layoutParams = CoordinatorLayout.LayoutParams(
          CoordinatorLayout.LayoutParams.MATCH_PARENT,
          CoordinatorLayout.LayoutParams.MATCH_PARENT,
        ).apply {
          // The behavior is set on the layout params so that BottomSheetBehavior.from below can
          // find it.
          behavior = BottomSheetBehavior<CommentBottomSheetView>()
        }
      }

      bottomSheetView.onCommentSubmit = { text ->
        onCommentSubmitListener?.invoke(text)
      }

      coordinatorLayout.addView(bottomSheetView)
      commentBottomSheetView = bottomSheetView

      val sheetBehavior = BottomSheetBehavior.from(bottomSheetView)
      // Peek height 0, hideable and skipCollapsed leave only two states, hidden and expanded. The
      // sheet starts hidden and opens through showCommentModal.
      sheetBehavior.peekHeight = 0
      sheetBehavior.isHideable = true
      sheetBehavior.skipCollapsed = true
      sheetBehavior.isFitToContents = true
      sheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN
      sheetBehavior.addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
        override fun onStateChanged(bottomSheet: View, newState: Int) {
          // FullscreenCommentPolicy decides from two facts: whether the player covers the screen
          // (fullscreen or picture-in-picture) and whether the sheet is now hidden. The footer is
          // shown or removed to match.
          val shouldShowFooter = FullscreenCommentPolicy.shouldShowFooter(
            isFullscreen || pipVisible,
            newState == BottomSheetBehavior.STATE_HIDDEN,
          )
          commentFooterButton?.visibility = if (shouldShowFooter) View.VISIBLE else View.GONE
          // 展開時は最新コメントまでスクロール
          if (newState == BottomSheetBehavior.STATE_EXPANDED) {
            bottomSheetView.scrollToBottom()
          }
        }
        override fun onSlide(bottomSheet: View, slideOffset: Float) {}
      })
      bottomSheetBehavior = sheetBehavior

      // Hiding the sheet fires onStateChanged above, which brings the footer back when the policy
      // allows.
      bottomSheetView.onCollapseRequest = {
        sheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN
      }

      // 既に届いているコメントがあれば反映
      if (pendingComments.isNotEmpty()) {
        // Replays comments that arrived through updateComments before the sheet existed.
        bottomSheetView.updateComments(pendingComments)
      }
    }

    outerLayout.addView(coordinatorLayout)
    rootLayout.addView(outerLayout)

    // 「生配信コメント」フッターボタン (rootLayout 直下の独立要素)
    if (commentEnabled) {
      // 6 dp corner radius in px, shared by the background, the outline and the trigger's vertical
      // padding.
      val radius6 = 6 * density
      // 外側コンテナ（背景＝コメントエリア背景色）
      val footerOuter = LinearLayout(this).apply {
        // Gravity BOTTOM with 12 dp margins floats the footer over the bottom of the content. The
        // insets listener later raises its bottom margin by the navigation bar height.
        orientation = LinearLayout.VERTICAL
        layoutParams = FrameLayout.LayoutParams(
          FrameLayout.LayoutParams.MATCH_PARENT,
          FrameLayout.LayoutParams.WRAP_CONTENT,
        ).apply {
          gravity = Gravity.BOTTOM
          setMargins(dp12, dp12, dp12, dp12)
        }
        background = android.graphics.drawable.GradientDrawable().apply {
          setColor(commentBgColorParsed)
          cornerRadius = radius6
        }
        elevation = 8 * density
        isClickable = true
        isFocusable = true
        val outValue = TypedValue()
        context.theme.resolveAttribute(android.R.attr.selectableItemBackground, outValue, true)
        foreground = resources.getDrawable(outValue.resourceId, theme)
        setOnClickListener { showCommentModal() }
        // 角丸クリップ：Outline経由でElevationの影も角丸に沿う
        outlineProvider = object : android.view.ViewOutlineProvider() {
          // Clipping to this rounded outline makes the ripple foreground and the elevation shadow
          // follow the 6 dp corners.
          override fun getOutline(view: View, outline: android.graphics.Outline) {
            outline.setRoundRect(0, 0, view.width, view.height, radius6)
          }
        }
        clipToOutline = true
      }
      // 上段タイトル：「生配信コメント」
      val titleText = TextView(this).apply {
        text = intent.getStringExtra(EXTRA_LABEL_COMMENT_FOOTER_TITLE) ?: "生配信コメント"
        setTextColor(textColorParsed)
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
        val paddingTopPx = (10 * density).toInt()
        // Bottom padding scales with font size through scaledDensity, while the top padding uses
        // plain density.
        val paddingBottomPx = (3.25f * resources.displayMetrics.scaledDensity).toInt()
        setPadding(dp14, paddingTopPx, dp14, paddingBottomPx)
        layoutParams = LinearLayout.LayoutParams(
          LinearLayout.LayoutParams.MATCH_PARENT,
          LinearLayout.LayoutParams.WRAP_CONTENT,
        )
      }
      footerOuter.addView(titleText)

      // 下段入力行：[アバター] [入力タップエリア]
      val inputRow = LinearLayout(this).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.BOTTOM
        layoutParams = LinearLayout.LayoutParams(
          LinearLayout.LayoutParams.MATCH_PARENT,
          LinearLayout.LayoutParams.WRAP_CONTENT,
        )
        setPadding(dp12, 0, dp12, dp8)
      }
      val avatarSizePx = (28 * density).toInt()
      val footerAvatar = ImageView(this).apply {
        layoutParams = LinearLayout.LayoutParams(avatarSizePx, avatarSizePx).apply {
          marginEnd = dp8
          bottomMargin = (2 * density).toInt() // 入力エリアと下端を揃える
        }
        scaleType = ImageView.ScaleType.CENTER_CROP
      }
      // Without a URL the built-in profile icon is shown. Otherwise Coil loads a circle-cropped
      // image and shows the same icon while loading and on failure.
      if (currentUserAvatarUrl.isNullOrEmpty()) {
        footerAvatar.setImageResource(R.drawable.ic_user_profile)
      } else {
        footerAvatar.load(currentUserAvatarUrl) {
          crossfade(true)
          transformations(CircleCropTransformation())
          placeholder(R.drawable.ic_user_profile)
          error(R.drawable.ic_user_profile)
        }
      }
      inputRow.addView(footerAvatar)

      // タップすると入力モーダルが開くプレースホルダービュー
      val triggerPaddingV = radius6.toInt()
      // Only a tap target: the whole footer opens the modal, and this text just looks like an
      // input. Vertical padding is the 6 dp radius truncated to px, e.g. 18 px at density 3.
      val footerTrigger = TextView(this).apply {
        text = labelCommentTrigger ?: "コメントを入力..."
        setTextColor(0xFF999999.toInt())
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
        setPadding(dp12, triggerPaddingV, dp12, triggerPaddingV)
        layoutParams = LinearLayout.LayoutParams(
          0,
          LinearLayout.LayoutParams.WRAP_CONTENT,
          1f,
        )
        background = android.graphics.drawable.GradientDrawable().apply {
          setColor(inputFieldBgColorParsed)
          cornerRadius = 14 * density
        }
      }
      inputRow.addView(footerTrigger)

      footerOuter.addView(inputRow)

      rootLayout.addView(footerOuter)
      commentFooterButton = footerOuter
      // Equals the 12 dp margin set above, so the insets listener can add the navigation bar
      // height to it.
      commentFooterBaseMarginPx = dp12
    }

    // Setting the content view triggers the first insets pass, which applies the padding and the
    // footer margin.
    setContentView(rootLayout)

    // ネイティブプレイヤーフラグメントを挿入
    playerFragment = PlayerFragment.newInstance().also { fragment ->
      fragment.onPictureInPictureChanged = {
        runOnUiThread { pictureInPicture?.update() }
      }
      // Each callback is wrapped in runOnUiThread, so PlayerFragment may invoke them from any
      // thread. A state change updates currentPlayerState and redraws the overlay and the
      // play/pause icon.
      fragment.onStateChanged = { state ->
        runOnUiThread {
          currentPlayerState = state
          updateLoadingUI()
          updatePlayPauseIcon()
        }
      }
      // Stores message and code for updateLoadingUI, which picks the friendly text by code. It
      // then forces the "error" state and passes the raw values to onErrorListener.
      fragment.onPlayerError = { message, code ->
        runOnUiThread {
          lastErrorMessage = message
          lastErrorCode = code
          currentPlayerState = "error"
          updateLoadingUI()
          onErrorListener?.invoke(message, code)
        }
      }
      // commit() schedules the add rather than running it at once. startPlaybackIfPossible below
      // can therefore call loadAndPlay on the fragment before it is attached, so PlayerFragment
      // must accept that call at that point.
      supportFragmentManager.beginTransaction()
        .add(fragmentContainer.id, fragment)
        .commit()
    }

    // プレイバック自動開始（URLがあれば再生開始、なければ待機）
    startPlaybackIfPossible()
    updateLoadingUI()

    // Controls start visible and fade after 2.5 s unless touched.
    scheduleHideControls()
  }

  /// playback URL が揃えば1回だけ再生を開始する。
  private fun startPlaybackIfPossible() {
    // There are three cases. If playback already started, it only redraws. With no URL, the state
    // stays "pending" so the spinner stays. Otherwise the latch is set and the state becomes
    // "loading" before loadAndPlay, so a call during loading cannot start a second load.
    if (hasStartedPlayback) {
      updateLoadingUI()
      return
    }
    val url = playbackUrl
    if (url == null) {
      updateLoadingUI()
      return
    }
    hasStartedPlayback = true
    currentPlayerState = "loading"
    playerFragment?.loadAndPlay(url)
    updateLoadingUI()
  }

  /**
   * Replaces the list rather than appending to it. It touches the sheet directly without
   * runOnUiThread, so callers need to be on the main thread.
   */
  fun updateComments(comments: List<CommentItem>) {
    // BottomSheetはsetupLayout完了後に生成されるため、
    // それ以前に届いたコメントはpendingCommentsに保持しておき、生成時に反映する。
    pendingComments = comments
    commentBottomSheetView?.updateComments(comments)
  }

  /**
   * Fields are set on the caller's thread and the UI work is posted. Only the first URL starts
   * playback; once hasStartedPlayback is set, a later call just stores the new values.
   */
  fun updateSource(liveId: String, playbackUrl: String, provider: String) {
    this.liveId = liveId
    this.playbackUrl = playbackUrl
    this.provider = provider
    runOnUiThread {
      updateLoadingUI()
      startPlaybackIfPossible()
    }
  }

  /**
   * Checks run in order. The first "playing" state latches hasEverPlayed, picture-in-picture hides
   * the overlay, and after a first play the overlay stays hidden whatever the state. Only before
   * that does the column show the spinner or the error text.
   */
  private fun updateLoadingUI() {
    if (currentPlayerState == "playing") hasEverPlayed = true

    if (pipVisible) {
      loadingContainer?.visibility = View.GONE
      return
    }
    if (hasEverPlayed) {
      loadingContainer?.visibility = View.GONE
      playerControlsOverlay?.isClickable = true
      return
    }

    loadingContainer?.visibility = if (currentPlayerState == "playing") View.GONE else View.VISIBLE
    // With the network extra set, code "ERROR_NETWORK_IO" shows the network text. An unknown code
    // with "default" set shows the default text. With neither, the raw player message is shown.
    if (currentPlayerState == "error") {
      // エラーコードに応じたユーザーフレンドリーなメッセージに差し替え
      val friendlyMessage = lastErrorCode?.let { playerErrorMessages[it] }
        ?: playerErrorMessages["default"]
        ?: lastErrorMessage
      loadingIndicator?.visibility = View.GONE
      loadingErrorText?.text = friendlyMessage
      loadingErrorText?.visibility = View.VISIBLE
      // エラー時は再生/一時停止・フルスクリーンボタンを無効化
      playerControlsOverlay?.isClickable = false
      // The overlay is made invisible and unclickable, so taps fall through and the buttons cannot
      // act on a failed player.
      playerControlsOverlay?.alpha = 0f
      playPauseButton?.isClickable = false
      fullscreenButton?.isClickable = false
    } else {
      // Any non-error state before the first play shows the spinner again and re-enables the
      // controls.
      loadingIndicator?.visibility = View.VISIBLE
      loadingErrorText?.visibility = View.GONE
      playerControlsOverlay?.isClickable = true
      playPauseButton?.isClickable = true
      fullscreenButton?.isClickable = true
    }
  }

  /**
   * Posted to the UI thread and forwarded to the sheet; nothing happens when comments are
   * disabled.
   */
  fun handleCommentResult(success: Boolean, error: String?) {
    runOnUiThread {
      commentBottomSheetView?.handleCommentResult(success, error)
    }
  }

  /**
   * The footer is hidden at once here instead of waiting for the sheet's state callback.
   */
  private fun showCommentModal() {
    bottomSheetBehavior?.state = BottomSheetBehavior.STATE_EXPANDED
    commentFooterButton?.visibility = View.GONE
  }

  /**
   * Playing shows the pause icon and paused shows play; without a fragment the icon is left alone.
   */
  private fun updatePlayPauseIcon() {
    val fragment = playerFragment ?: return
    playPauseButton?.setImageResource(
      if (fragment.isPlaying) R.drawable.ic_pause_24 else R.drawable.ic_play_arrow_24,
    )
  }

  /**
   * Hiding happens at once, with no timer; showing also starts a fresh 2.5 s hide timer.
   */
  private fun toggleControlsVisibility() {
    val overlay = playerControlsOverlay ?: return
    if (controlsVisible) {
      controlsVisible = false
      overlay.animate().alpha(0f).setDuration(200).start()
    } else {
      showControlsThenAutoHide()
    }
  }

  private fun showControlsThenAutoHide() {
    controlsVisible = true
    playerControlsOverlay?.animate()?.alpha(1f)?.setDuration(200)?.start()
    scheduleHideControls()
  }

  /**
   * Removing before posting means repeated taps restart the 2.5 s countdown instead of queuing
   * several hides.
   */
  private fun scheduleHideControls() {
    playerControlsOverlay?.removeCallbacks(hideControlsRunnable)
    playerControlsOverlay?.postDelayed(hideControlsRunnable, 2500)
  }

  /**
   * Entering picture-in-picture hides everything but the player and expands it. Leaving calls
   * enterFullscreen or exitFullscreen based on isFullscreen, so a fullscreen session survives the
   * round trip, and updateLoadingUI then re-hides the loading column if playback has started. In
   * both cases insets are requested again so the listener sees the new pipVisible.
   */
  private fun updatePictureInPictureUI(isInPictureInPictureMode: Boolean) {
    pipVisible = isInPictureInPictureMode
    if (pipVisible) {
      // Cancels a running keyboard resize so it cannot overwrite the full-size params set below.
      playerResizeAnimator?.cancel()
      commentBottomSheetView?.hideKeyboard()
      bottomSheetBehavior?.state = BottomSheetBehavior.STATE_HIDDEN
      headerBar?.visibility = View.GONE
      contentCoordinator?.visibility = View.GONE
      commentFooterButton?.visibility = View.GONE
      playerControlsOverlay?.visibility = View.GONE
      loadingContainer?.visibility = View.GONE
      playerArea?.layoutParams = LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT,
      )
      // The padding is also cleared here directly, because the insets listener only runs later.
      insetsAwareRootLayout?.setPadding(0, 0, 0, 0)
    } else {
      playerControlsOverlay?.visibility = View.VISIBLE
      loadingContainer?.visibility = View.VISIBLE
      if (isFullscreen) {
        enterFullscreen()
      } else {
        exitFullscreen()
      }
      updateLoadingUI()
    }
    requestWindowInsets()
  }

  private fun toggleFullscreen() {
    if (isFullscreen) {
      exitFullscreen()
    } else {
      enterFullscreen()
    }
  }

  /**
   * First the keyboard is dismissed and the sheet hidden. Then orientation switches through the
   * policy, the header, content and footer are hidden, the player area fills the outer layout and
   * both system bars are hidden.
   */
  private fun enterFullscreen() {
    isFullscreen = true

    commentBottomSheetView?.hideKeyboard()
    bottomSheetBehavior?.state = BottomSheetBehavior.STATE_HIDDEN
    requestedOrientation = FullscreenOrientationPolicy.requestedOrientation(true)

    headerBar?.visibility = View.GONE
    contentCoordinator?.visibility = View.GONE
    commentFooterButton?.visibility = View.GONE

    // プレイヤーエリアを縦幅いっぱいに拡大
    playerArea?.layoutParams = LinearLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT,
      ViewGroup.LayoutParams.MATCH_PARENT,
    )

    WindowCompat.getInsetsController(window, window.decorView).apply {
      hide(WindowInsetsCompat.Type.statusBars() or WindowInsetsCompat.Type.navigationBars())
    }
    requestWindowInsets()

    fullscreenButton?.setImageResource(R.drawable.ic_fullscreen_exit_24)
  }

  /**
   * Restores the normal layout: the status bar comes back and the navigation bar stays hidden, as
   * in onCreate. The footer is shown unconditionally because the sheet is hidden here.
   * restorePlayerAspectRatio posts its height change, so it uses the width measured after the
   * orientation switch.
   */
  private fun exitFullscreen() {
    isFullscreen = false

    requestedOrientation = FullscreenOrientationPolicy.requestedOrientation(false)

    headerBar?.visibility = View.VISIBLE
    contentCoordinator?.visibility = View.VISIBLE
    bottomSheetBehavior?.state = BottomSheetBehavior.STATE_HIDDEN
    commentFooterButton?.visibility = View.VISIBLE

    // system bar は明示的にトグルする
    WindowCompat.getInsetsController(window, window.decorView).apply {
      show(WindowInsetsCompat.Type.statusBars())
      hide(WindowInsetsCompat.Type.navigationBars())
      isAppearanceLightStatusBars = false
    }
    requestWindowInsets()

    fullscreenButton?.setImageResource(R.drawable.ic_fullscreen_24)

    restorePlayerAspectRatio()
  }

  /**
   * Asks for insets now and again after the next layout pass, so the listener also runs once the
   * visibility and orientation changes have been laid out.
   */
  private fun requestWindowInsets() {
    val rootView = insetsAwareRootLayout ?: return
    ViewCompat.requestApplyInsets(window.decorView)
    ViewCompat.requestApplyInsets(rootView)
    rootView.post {
      ViewCompat.requestApplyInsets(window.decorView)
      ViewCompat.requestApplyInsets(rootView)
    }
  }

  /**
   * Forwarded to LivePictureInPicture at the point where the system reports the user leaving the
   * activity.
   */
  override fun onUserLeaveHint() {
    super.onUserLeaveHint()
    pictureInPicture?.onUserLeaveHint()
  }

  override fun onPictureInPictureModeChanged(
    isInPictureInPictureMode: Boolean,
    newConfig: Configuration,
  ) {
    super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
    updatePictureInPictureUI(isInPictureInPictureMode)
  }

  /**
   * While picture-in-picture is active, a stop that is not part of a configuration change is
   * treated as the user closing the screen: the player stops and the host is told.
   */
  override fun onStop() {
    super.onStop()
    // PIP中 + 完全に閉じられた場合はプレイヤーを停止してイベント送信
    if (pictureInPicture?.active == true && !isChangingConfigurations) {
      finishWithReason("userClosed")
    }
  }

  /**
   * Runs for configuration changes this activity handles itself. The 16:9 height is recomputed
   * only in the normal layout, while insets are requested in every case.
   */
  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    if (!isFullscreen && !pipVisible) {
      // 向き変更後にレイアウトを再計算してアスペクト比を復元
      restorePlayerAspectRatio()
    }
    requestWindowInsets()
  }

  /**
   * Posted so the width is measured first: 1080 px wide gives 607 px, or 303 px while the keyboard
   * is up. It stores the new base in originalPlayerHeight for the keyboard resize. It checks
   * fullscreen and picture-in-picture again because either may start before the post runs.
   */
  private fun restorePlayerAspectRatio() {
    playerArea?.post {
      if (isFullscreen || pipVisible) return@post
      val width = playerArea?.width ?: Resources.getSystem().displayMetrics.widthPixels
      val ratioHeight = width * 9 / 16
      originalPlayerHeight = ratioHeight
      val targetHeight = if (isKeyboardVisible && !isFullscreen) {
        (ratioHeight * keyboardPlayerHeightRatio).toInt()
      } else {
        ratioHeight
      }
      playerArea?.layoutParams = LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        targetHeight,
      )
    }
  }

  private fun updatePlayerHeightForKeyboard(keyboardVisible: Boolean) {
    if (isFullscreen || pipVisible) return
    val area = playerArea ?: return
    val targetHeight = if (keyboardVisible) {
      (originalPlayerHeight * keyboardPlayerHeightRatio).toInt()
    } else {
      originalPlayerHeight
    }
    // An unmeasured area (height 0) counts as already at the target, so nothing animates before
    // the first layout.
    val currentHeight = area.height.takeIf { it > 0 } ?: targetHeight
    if (currentHeight == targetHeight) return

    // Cancelling first lets a new animation start from the current mid-way height when the
    // keyboard toggles quickly.
    playerResizeAnimator?.cancel()
    playerResizeAnimator = ValueAnimator.ofInt(currentHeight, targetHeight).apply {
      duration = 200
      interpolator = AccelerateDecelerateInterpolator()
      addUpdateListener { va ->
        val lp = area.layoutParams as? LinearLayout.LayoutParams ?: return@addUpdateListener
        // Changes the existing params and reassigns them, which requests a layout on each frame
        // over the 200 ms.
        lp.height = va.animatedValue as Int
        area.layoutParams = lp
      }
      start()
    }
  }

  /**
   * Back first closes an open sheet, then leaves fullscreen, and only then closes the screen with
   * "userClosed".
   */
  @Deprecated("Deprecated in Java")
  override fun onBackPressed() {
    val sheetBehavior = bottomSheetBehavior
    if (sheetBehavior?.state == BottomSheetBehavior.STATE_EXPANDED) {
      sheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN
    } else if (isFullscreen) {
      exitFullscreen()
    } else {
      finishWithReason("userClosed")
    }
  }

  /**
   * Track one possible outside tap between ACTION_DOWN and ACTION_UP.
   */
  private var outsideTapCandidate = false
  private var outsideTapDownRawX = 0f
  private var outsideTapDownRawY = 0f

  /**
   * Sees every touch before any child does. A tap qualifies only if the comment input is focused
   * at ACTION_DOWN and the sheet does not ask to ignore that point. Moving past the touch slop
   * cancels it, compared in squares: with a 24 px slop, a 20 by 15 px move gives 400 + 225 = 625 >
   * 576 and cancels.
   */
  override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
    // 入力モーダル内の空白タップではキーボードを閉じない。外側タップだけ1回で閉じてフォーカス解除する。
    val commentView = commentBottomSheetView
    when (ev.action) {
      MotionEvent.ACTION_DOWN -> {
        outsideTapDownRawX = ev.rawX
        outsideTapDownRawY = ev.rawY
        outsideTapCandidate = commentView != null &&
          commentView.isCommentInputFocused() &&
          !commentView.shouldIgnoreOutsideTap(ev.rawX, ev.rawY)
      }
      MotionEvent.ACTION_MOVE -> {
        if (outsideTapCandidate) {
          val dx = ev.rawX - outsideTapDownRawX
          val dy = ev.rawY - outsideTapDownRawY
          val touchSlop = ViewConfiguration.get(this).scaledTouchSlop
          if (dx * dx + dy * dy > touchSlop * touchSlop) {
            outsideTapCandidate = false
          }
        }
      }
      MotionEvent.ACTION_UP -> {
        // Focus is checked again on release, so the keyboard is not hidden if focus left the input
        // during the gesture.
        if (outsideTapCandidate && commentView != null && commentView.isCommentInputFocused()) {
          commentView.hideKeyboard()
        }
        outsideTapCandidate = false
      }
      MotionEvent.ACTION_CANCEL -> {
        outsideTapCandidate = false
      }
    }
    // Every event is passed on, so the tap that closes the keyboard still reaches the view under
    // it.
    return super.dispatchTouchEvent(ev)
  }

  /**
   * Wraps the description into a full HTML page with inline CSS. The title is HTML-escaped, while
   * the body, colors and padding are inserted as given. The 56.25% bottom padding on video
   * containers equals 9 / 16, which keeps embedded videos at 16:9.
   */
  private fun wrapHtml(body: String, title: String?, textColor: String, bgColor: String, bottomPadDp: Int = 0): String {
    return """
<!DOCTYPE html><html><head>
<meta charset="utf-8"><meta name="viewport" content="width=device-width, initial-scale=1, maximum-scale=1, user-scalable=no">
<style>
* { box-sizing: border-box; }
body { margin: 0; padding: 0 0 ${bottomPadDp}px 0; background: $bgColor; color: $textColor; }
p, h1, h2, h3, h4, h5, h6 { margin: 0; padding: 0; }
a { color: inherit; }
.video-meta { padding: 24px 0; }
.video-meta-title { font-size: 20px; line-height: 1.5; padding: 0 16px; color: $textColor; font-weight: bold; }
.wysiwyg { font-size: 14px; line-height: 1.75; padding: 30px 16px; color: $textColor; font-family: -apple-system, system-ui, "Helvetica Neue", sans-serif; }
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
<div class="video-meta">${if (title != null) """<div class="video-meta-title">${TextUtils.htmlEncode(title)}</div>""" else ""}<div class="wysiwyg">$body</div></div>
</body></html>
""".trimIndent()
  }

  /**
   * Destroys the WebView and cancels the resize animation. currentInstance is cleared only if no
   * newer activity has replaced it.
   */
  override fun onDestroy() {
    super.onDestroy()
    webView?.destroy()
    webView = null
    playerResizeAnimator?.cancel()
    playerResizeAnimator = null
    if (currentInstance == this) {
      currentInstance = null
    }
  }

  /**
   * Public, so it can be called from outside as well as from the close paths here.
   * Picture-in-picture is closed and the player stopped before the listener hears the reason, and
   * finish() comes last.
   */
  fun finishWithReason(reason: String) {
    pictureInPicture?.close()
    playerFragment?.stop()
    onWillModalCloseListener?.invoke(reason)
    finish()
  }
}
