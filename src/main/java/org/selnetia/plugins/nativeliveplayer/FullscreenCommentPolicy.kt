package org.selnetia.plugins.nativeliveplayer

object FullscreenCommentPolicy {
    /** The comment footer shows only in normal mode (neither fullscreen nor PiP) while the sheet is hidden. */
    fun shouldShowFooter(fullscreenOrPip: Boolean, sheetHidden: Boolean): Boolean =
        !fullscreenOrPip && sheetHidden
}
