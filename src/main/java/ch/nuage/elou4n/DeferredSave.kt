package ch.nuage.elou4n

import ch.nuage.elou4n.services.PersistenceService

// Persists the current app state
fun MainViewModel.deferredSave() = PersistenceService.save(ctx, _appState.value)
