package tv.dalvorio.dalvorio.widgets

/**
 * Первый разделитель смещён на width / 1.732 после второго
 */
internal object LeanToBackward : (Float, Float, Float) -> WelcomeBG.Delimiters by {
    /**
     * Same offset, order swapped: start 0.5, height 100, width 173.2 gives 150 and 50.
     */
    start: Float, width: Float, height: Float ->
    WelcomeBG.Delimiters(start * height + width / 1.732f, start * height)
}
