/*
 * Builds a vertical bottom sheet for live comments entirely in code. It holds a title bar with a
 * close button, a scrolling list fed by LiveCommentAdapter, a hidden error line, an optional
 * poster name, and an input row with a send button. The host connects to it through two callbacks.
 * The text passed to the submit callback is sent by the host, which reports the outcome back
 * through handleCommentResult. The collapse callback runs from the close button after the keyboard
 * is hidden. updateComments and flushScrollAfterImeIdleIfNeeded share pendingScrollToBottom, so a
 * list update that arrives while the user is typing scrolls only when the flush is called.
 */
package org.selnetia.plugins.nativeliveplayer

import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * コメント一覧と入力欄を持つボトムシート。LivePlayerFragment が BottomSheetBehavior 付きで
 * CoordinatorLayout に置く。
 */
class CommentBottomSheetView(
    ctx: Context,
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
    currentUserName: String?,
    private val isLoggedIn: Boolean,
    private val labelCommentSendError: String?,
    labelCommentModalTitle: String?
) : LinearLayout(ctx) {

    /**
     * Both callbacks stay null until the host sets them. Until then, a send only hides the error
     * line, and a close only hides the keyboard.
     */
    private var onCommentSubmit: ((text: String) -> Unit)? = null
    private var onCollapseRequest: (() -> Unit)? = null
    /**
     * Set when new comments arrived while the keyboard was up; the scroll waits for it to close.
     */
    private var pendingScrollToBottom: Boolean = false

    /**
     * This is declared before the init block, so it already exists when init attaches it to the
     * RecyclerView.
     */
    private val adapter = LiveCommentAdapter(textColor, commentBgColor, artistCommentBgColor)
    /**
     * These four views are assigned once in init, and the public methods below reach the views
     * only through them.
     */
    private val commentList: RecyclerView
    private val inputRow: LinearLayout
    private val commentInput: EditText
    private val sendErrorText: TextView

    init {
        // A null or unparsable colour falls back to the fixed default, as in LivePlayerFragment.
        val textColorInt = parseColor(textColor, "#222222")
        val borderColorInt = parseColor(borderColor, "#E0E0E0")
        val inputBgColorInt = parseColor(inputFieldBgColor, "#efefef")
        val primaryColorInt = parseColor(primaryColor, "#3880ff")
        val density = ctx.resources.displayMetrics.density
        // Sizes are given in dp and converted to pixels. At density 2.0, paddingPx is 24 and
        // headerHeight is 96.
        val paddingPx = (12 * density).toInt()
        val headerHeight = (48 * density).toInt()

        orientation = VERTICAL
        setBackgroundColor(parseColor(backgroundColor, "#FFFFFF"))
        // Being clickable, the sheet consumes touches on its own background instead of letting
        // them fall through to views underneath.
        isClickable = true

        // タイトルバー: タイトルと閉じるボタン
        addView(LinearLayout(ctx).apply {
            orientation = HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, headerHeight)
            setBackgroundColor(parseColor(tabBarBgColor, "#FFFFFF"))
            addView(TextView(ctx).apply {
                text = labelCommentModalTitle ?: "コメント"
                setTextColor(textColorInt)
                textSize = 16f
                isSingleLine = true
                setPadding(paddingPx, 0, paddingPx, 0)
                layoutParams = LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f)
            })
            addView(ImageButton(ctx).apply {
                setImageResource(androidx.appcompat.R.drawable.abc_ic_clear_material)
                setColorFilter(textColorInt)
                setBackgroundColor(Color.TRANSPARENT)
                layoutParams = LayoutParams(headerHeight, headerHeight)
                contentDescription = "閉じる"
                // The keyboard is hidden and the input loses focus before the host's collapse
                // callback runs.
                setOnClickListener {
                    hideKeyboard()
                    onCollapseRequest?.invoke()
                }
            })
        })
        addView(divider(ctx, borderColorInt, density))

        // コメント一覧
        commentList = RecyclerView(ctx).apply {
            layoutManager = LinearLayoutManager(ctx)
            adapter = this@CommentBottomSheetView.adapter
            // Height 0 with weight 1 lets the list fill whatever height the title bar, dividers,
            // error line and input row leave.
            layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f)
        }
        addView(commentList)
        addView(divider(ctx, borderColorInt, density))

        // 送信エラー表示
        sendErrorText = TextView(ctx).apply {
            // This is a fixed red and does not come from the configurable colours.
            setTextColor(0xFFD32F2F.toInt())
            textSize = 12f
            setPadding(paddingPx, (4 * density).toInt(), paddingPx, 0)
            // It takes no space until handleCommentResult reports a failure.
            visibility = View.GONE
        }
        addView(sendErrorText)

        // 入力欄: 投稿者名、テキストフィールド、送信ボタン
        if (currentUserName != null) {
            addView(TextView(ctx).apply {
                text = currentUserName
                setTextColor(textColorInt)
                textSize = 12f
                setPadding(paddingPx, (4 * density).toInt(), paddingPx, 0)
            })
        }
        val radiusPx = 6 * density
        commentInput = EditText(ctx).apply {
            hint = labelCommentPlaceholder ?: "コメントを入力..."
            setTextColor(textColorInt)
            setHintTextColor(0xFF999999.toInt())
            textSize = 14f
            maxLines = 4
            setPadding(paddingPx, paddingPx / 2, paddingPx, paddingPx / 2)
            background = GradientDrawable().apply {
                setColor(inputBgColorInt)
                cornerRadius = radiusPx
            }
            // Weight 1 gives the field all the width the send button leaves, with half the padding
            // between the two.
            layoutParams = LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f).apply {
                marginEnd = paddingPx / 2
            }
            // Without a login nothing can be written or sent.
            isEnabled = isLoggedIn
        }
        // The send control is a TextView with a click listener. It is disabled without a login,
        // and submitComment checks isLoggedIn again.
        val submitButton = TextView(ctx).apply {
            text = labelCommentSubmit ?: "送信"
            setTextColor(Color.WHITE)
            textSize = 14f
            gravity = Gravity.CENTER
            setPadding(paddingPx, paddingPx / 2, paddingPx, paddingPx / 2)
            background = GradientDrawable().apply {
                setColor(primaryColorInt)
                cornerRadius = radiusPx
            }
            isEnabled = isLoggedIn
            setOnClickListener { submitComment() }
        }
        inputRow = LinearLayout(ctx).apply {
            orientation = HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            setPadding(paddingPx, paddingPx / 2, paddingPx, paddingPx)
            addView(commentInput)
            addView(submitButton)
        }
        addView(inputRow)
    }

    fun setOnCommentSubmit(listener: (text: String) -> Unit) {
        onCommentSubmit = listener
    }

    fun setOnCollapseRequest(listener: () -> Unit) {
        onCollapseRequest = listener
    }

    /**
     * Shows the list and scrolls to the newest comment once the list is applied, or, while the
     * comment input has the keyboard up, once the keyboard has closed.
     */
    fun updateComments(comments: List<CommentItem>) {
        adapter.submitList(comments) {
            // Root insets are null while the sheet is detached, and the == true comparison treats
            // that as no keyboard.
            val imeVisible = ViewCompat.getRootWindowInsets(this)?.isVisible(WindowInsetsCompat.Type.ime()) == true
            // Both conditions are needed. If the field has focus but the keyboard is closed, or
            // the keyboard is up for another field, the list still scrolls at once.
            if (commentInput.hasFocus() && imeVisible) {
                pendingScrollToBottom = true
            } else {
                scrollToBottom()
            }
        }
    }

    fun flushScrollAfterImeIdleIfNeeded() {
        // This does nothing unless updateComments deferred a scroll. The flag is cleared first, so
        // several deferred updates lead to a single scroll.
        if (!pendingScrollToBottom) return
        pendingScrollToBottom = false
        scrollToBottom()
    }

    fun scrollToBottom() {
        val count = adapter.itemCount
        // An empty list is skipped, because position count - 1 would then be -1.
        if (count > 0) commentList.scrollToPosition(count - 1)
    }

    /**
     * コメント送信結果を反映する。成功なら入力欄を空にし、失敗ならテキストを残してエラーを表示する。
     */
    fun handleCommentResult(success: Boolean, error: String?) {
        if (success) {
            // On success the field is cleared but keeps its focus, and the keyboard is left as it
            // is.
            commentInput.setText("")
            sendErrorText.visibility = View.GONE
        } else {
            // labelCommentSendError, when set, wins over the error passed in. The built-in text is
            // shown only when both are null.
            sendErrorText.text = labelCommentSendError ?: error ?: "コメントの送信に失敗しました"
            sendErrorText.visibility = View.VISIBLE
        }
    }

    fun isCommentInputFocused(): Boolean = commentInput.hasFocus()

    fun hideKeyboard() {
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(commentInput.windowToken, 0)
        // Focus is cleared after hiding, so isCommentInputFocused and updateComments no longer
        // treat the user as typing.
        commentInput.clearFocus()
    }

    /**
     * True for a touch on the input row (field and submit button), which must not close the
     * keyboard.
     */
    fun shouldIgnoreOutsideTap(rawX: Float, rawY: Float): Boolean {
        // Screen coordinates are compared with the event's raw coordinates. For a row at (0, 1500)
        // that is 1080×160 px, y runs from 1500 to 1659, so rawY 1600 returns true and 1660
        // returns false.
        val location = IntArray(2)
        inputRow.getLocationOnScreen(location)
        val rect = Rect(location[0], location[1], location[0] + inputRow.width, location[1] + inputRow.height)
        return rect.contains(rawX.toInt(), rawY.toInt())
    }

    private fun submitComment() {
        val text = commentInput.text.toString()
        // 空のコメントは送信しない
        if (!isLoggedIn || text.isBlank()) return
        // An earlier error is hidden as soon as a new send starts. The field keeps its text until
        // handleCommentResult reports success.
        sendErrorText.visibility = View.GONE
        onCommentSubmit?.invoke(text)
    }

    private fun divider(ctx: Context, color: Int, density: Float): View {
        return View(ctx).apply {
            setBackgroundColor(color)
            // Dividers are at least 1 px. density.toInt() truncates, so 2.75 gives 2 px, and 0.75
            // gives 0, which is raised to 1.
            layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, maxOf(1, density.toInt()))
        }
    }

    private fun parseColor(hex: String?, default: String): Int {
        // A null or unparsable hex falls back to default. The default itself must parse, or its
        // exception escapes.
        return try { Color.parseColor(hex ?: default) } catch (_: Exception) { Color.parseColor(default) }
    }
}
