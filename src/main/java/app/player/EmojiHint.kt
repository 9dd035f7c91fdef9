package app.player

/** An emoji to show, and after how many seconds. */
data class EmojiHint(val label: CharSequence?, val delay: Int)
