/*
 * Lets the user choose which news feeds to use. Catalog feeds are toggled with checkboxes grouped
 * by category, and extra sources are added by name and URL through a dialog. The choice lives in
 * two pieces of state, a set of checked URLs and a list of custom (name, URL) pairs, both seeded
 * from the incoming selection. Pressing OK turns them back into one list of pairs, passes it to
 * onSave and then calls onBack; leaving any other way saves nothing.
 */
package com.dortanex.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun NewsSourcesScreen(
    selected: List<Pair<String, String>>,
    onSave: (List<Pair<String, String>>) -> Unit,
    onBack: () -> Unit
) {
    // Keyed on selected, so a new selection from the caller discards local edits and reseeds the
    // set. Every incoming URL starts checked, custom ones included.
    var checked by remember(selected) {
        mutableStateOf(selected.map { it.second }.toSet())
    }
    var customs by remember(selected) {
        // Custom sources are the incoming pairs whose URL is not in the catalog, in their incoming
        // order. For example, selected [("Feed A","u1"), ("Mine","x")] with only u1 in the catalog
        // gives customs [("Mine","x")].
        mutableStateOf(selected.filterNot { NewsCatalog.catalogUrls.contains(it.second) })
    }
    // Not keyed on selected, so these survive a new selection; the add button clears the two text
    // fields before each opening.
    var customName by remember { mutableStateOf("") }
    var customUrl by remember { mutableStateOf("") }
    var showAdd by remember { mutableStateOf(false) }

    Surface(Modifier.fillMaxSize()) {
        Column(
            Modifier
                .fillMaxSize()
                .safeDrawingPadding()
                .padding(16.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                Text(L.s.newsSources, style = MaterialTheme.typography.headlineSmall)
                // Catalog feeds come out in catalog order, not click order, and only those whose
                // URL is in checked are kept. Every custom pair is appended as it is. With the
                // example above and u1 still checked, the saved list is [("Feed A","u1"),
                // ("Mine","x")].
                TextButton(onClick = {
                    // Checked catalog feeds first, then the user's own sources
                    onSave(NewsCatalog.categories.flatMap { it.feeds }
                        .filter { it.url in checked }
                        .map { it.name to it.url } + customs)
                    onBack()
                }) { Text("OK") }
            }
            Text(
                text = if (L.language == "en") {
                    "Checked sources are used first when you ask for news."
                } else {
                    "Les sources cochées sont utilisées en priorité quand tu demandes l'actualité."
                },
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
            NewsCatalog.categories.forEach { category ->
                Text(
                    category.title,
                    style = MaterialTheme.typography.titleMedium,
                    color = MaterialTheme.colorScheme.primary,
                    modifier = Modifier.padding(top = 10.dp)
                )
                category.feeds.forEach { feed ->
                    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        // Ticking or unticking adds or removes the feed's URL from the set.
                        // Because the state is keyed by URL, two catalog feeds sharing a URL would
                        // check and uncheck together.
                        Checkbox(
                            checked = feed.url in checked,
                            onCheckedChange = { isChecked ->
                                checked = if (isChecked) checked + feed.url else checked - feed.url
                            }
                        )
                        Text(feed.name, style = MaterialTheme.typography.bodyLarge)
                    }
                }
            }
            HorizontalDivider(Modifier.padding(vertical = 8.dp))
            Text(
                L.s.mySources,
                style = MaterialTheme.typography.titleMedium,
                color = MaterialTheme.colorScheme.primary
            )
            customs.forEach { source ->
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    // A blank name falls back to showing the URL, so nameless sources still get a
                    // readable row.
                    Text(
                        if (source.first.isBlank()) source.second else source.first,
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.bodyLarge
                    )
                    // Removal matches on URL, so every custom pair with that URL goes at once, and
                    // the URL also leaves the checked set.
                    TextButton(onClick = {
                        checked = checked - source.second
                        customs = customs.filterNot { it.second == source.second }
                    }) { Text("X") }
                }
            }
            Button(onClick = {
                customName = ""
                customUrl = ""
                showAdd = true
            }) { Text(L.s.addSource) }
        }
    }

    // Tapping outside the dialog or pressing Cancel only hides it. The typed text stays until the
    // add button clears it on the next opening.
    if (showAdd) {
        AlertDialog(
            onDismissRequest = { showAdd = false },
            confirmButton = {
                TextButton(onClick = {
                    val url = customUrl.trim()
                    if (url.startsWith("http")) {
                        // Only a trimmed URL starting with "http", which also covers "https", is
                        // accepted; anything else closes the dialog without adding. The name is
                        // trimmed and may end up empty. A URL already in the list is added again
                        // as a second entry.
                        customs = customs + (customName.trim() to url)
                        checked = checked + url
                    }
                    showAdd = false
                }) { Text("OK") }
            },
            dismissButton = {
                TextButton(onClick = { showAdd = false }) { Text(L.s.cancel) }
            },
            title = { Text(L.s.addSource) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Single-line fields stop a line break from entering the name or the URL.
                    OutlinedTextField(
                        value = customName,
                        onValueChange = { customName = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text(L.s.sourceName) },
                        singleLine = true
                    )
                    OutlinedTextField(
                        value = customUrl,
                        onValueChange = { customUrl = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text(L.s.rssUrl) },
                        singleLine = true
                    )
                }
            }
        )
    }
}
