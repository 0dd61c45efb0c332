/*
 * Each semitone value sets speed to 1 plus 0.05 per semitone, kept within 0.5 to 2.0, so -12 gives
 * 0.4 and becomes 0.5, then saves later.
 */
package ch.nuage.elou4n

import kotlinx.coroutines.flow.FlowCollector

class SemitonesCollector(private val viewModel: MainViewModel) : FlowCollector<Float> {
    override suspend fun emit(value: Float) {
                    val speed = (1f + value * 0.05f).coerceIn(0.5f, 2.0f)
                    viewModel._appState.value = viewModel._appState.value.copy(speed = speed, pitchSemitones = value)
                    viewModel.deferSave()
                }
}
