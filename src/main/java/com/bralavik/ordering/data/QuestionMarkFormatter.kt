package com.bralavik.ordering.data

// Turns every element into a "?" placeholder mark.
private object QuestionMarkFormatter : (Int) -> CharSequence {
    /**
     * Ignores its argument, so joinToString over three items gives "?, ?, ?".
     */
    override fun invoke(position: Int): CharSequence = "?"
}
