package tv.dalvorio.dalvorio.widgets

/**
 * Второй разделитель смещён на width / 1.732 после первого
 */
internal object LeanToForward : (Float, Float, Float) -> WelcomeBG.Delimiters by {
    /**
     * Example: start 0.5, height 100, width 173.2 gives delimiters 50 and 150.
     */
    start: Float, width: Float, height: Float ->
    WelcomeBG.Delimiters(start * height, start * height + width / 1.732f)
}
