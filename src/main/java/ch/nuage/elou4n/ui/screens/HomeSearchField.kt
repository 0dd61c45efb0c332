/*
 * Shows a single-line outlined search box whose text lives in a MutableState that the caller owns,
 * so the caller can read the query while each keystroke writes back into it. The placeholder and
 * leading icon come from SearchFieldSlots, and the cursor and focused border use the accent color.
 */
package ch.nuage.elou4n.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

class HomeSearchField(private val accentColor: Color, private val search: MutableState<String>) {
		@Composable
		operator fun invoke(item: LazyItemScope) {
				// Barre de recherche
				OutlinedTextField(
						value = search.value,
						onValueChange = { search.value = it },
						modifier = Modifier
								.fillMaxWidth()
								.padding(horizontal = 16.dp, vertical = 4.dp),
						placeholder = SearchFieldSlots.searchPlaceholder,
						leadingIcon = SearchFieldSlots.searchIcon,
						singleLine = true,
						colors = OutlinedTextFieldDefaults.colors(
								cursorColor = accentColor,
								focusedBorderColor = accentColor,
								unfocusedBorderColor = Color.White.copy(alpha = 0.2f),
						)
				)
		}
}
