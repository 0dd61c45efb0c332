package ch.nuage.elou4n.ui.theme

import androidx.compose.ui.unit.sp

/**
 * Accessibility configuration provided via LocalAccessibility.
 *
 * largeText — when true scales all text sizes up by 1.35.
 *
 * Scale table (largeText = true):
 *   base 12sp → ≈16sp  (caption)
 *   base 13sp → ≈18sp  (bodySm)
 *   base 14sp → ≈19sp  (body)
 *   base 15sp → ≈20sp  (bodyLg)
 *   base 16sp → ≈22sp  (title)
 *   base 11sp → ≈15sp  (micro)
 *   base 28sp → ≈38sp  (display)
 */
data class AccessibilityConfig(val largeText: Boolean = false) {
    /**
     * Only two scales exist; every size below uses the same factor.
     */
    val textScale get() = if (largeText) 1.35f else 1.0f

    /**
     * Sizes are not rounded: 14 × 1.35 gives 18.9sp, shown as ≈19 above.
     */
    val displaySp    get() = (textScale * 28f).sp
    val titleSp      get() = (textScale * 16f).sp
    val bodyLgSp     get() = (textScale * 15f).sp
    val bodySp       get() = (textScale * 14f).sp
    val bodySmSp     get() = (textScale * 13f).sp
    val captionSp    get() = (textScale * 12f).sp
    val microSp      get() = (textScale * 11f).sp
}
