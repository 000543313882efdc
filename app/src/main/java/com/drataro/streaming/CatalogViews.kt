/*
 * Compose pieces shared by the catalog and details screens: centered notices, horizontal rows of
 * titles and collections, single cover tiles and the home banner. Rows hand each title to a cover
 * through a TitleOpenAction, so a tap calls the caller's open callback with that title. Images
 * come from addresses the repository builds for a title or collection, with the panel color drawn
 * underneath while they load.
 */
package com.drataro.streaming

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage

/**
 * Centered muted text used for errors and notices on both screens; it fills the width so the
 * centering works inside any column.
 */
@Composable
fun ScreenMessage(text: String) {
    Text(
        text,
        Modifier.fillMaxWidth().padding(24.dp),
        color = CineastePalette.TextMuted,
        textAlign = TextAlign.Center,
    )
}

/** A titled horizontal row of covers; an empty row draws nothing. */
@Composable
fun CoverRow(label: String, titles: List<Title>, square: Boolean = false, onOpen: (Title) -> Unit) {
    if (titles.isEmpty()) return
    // The label doubles as the row's test tag, so each row can be found by its label in semantics
    // queries.
    Column(Modifier.padding(vertical = 8.dp).testTag(label)) {
        Text(label, Modifier.padding(horizontal = 20.dp, vertical = 6.dp), style = MaterialTheme.typography.titleMedium)
        LazyRow(contentPadding = PaddingValues(horizontal = 20.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // Slugs are the item keys, so they must be unique within a row, since lazy lists
            // reject duplicate keys. Square rows use 150 dp tiles and others 112 dp, which at 2:3
            // gives covers 225 dp and 168 dp tall.
            items(titles, key = { it.slug }) { title ->
                Cover(title, Modifier.width(if (square) 150.dp else 112.dp), TitleOpenAction(onOpen, title))
            }
        }
    }
}

@Composable
fun Cover(title: Title, modifier: Modifier = Modifier, action: () -> Unit) {
    // The whole tile, image and caption, takes the click.
    Column(modifier.clickable(onClick = action), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // Clipping comes before the background so the panel fill also gets rounded corners; Crop
        // fills the 2:3 frame, trimming artwork of other shapes.
        AsyncImage(
            model = DrataroRepository.cover(title),
            contentDescription = title.title,
            contentScale = ContentScale.Crop,
            modifier = Modifier.fillMaxWidth().aspectRatio(2f / 3f).clip(RoundedCornerShape(12.dp)).background(panel),
        )
        // One line with an ellipsis keeps every tile in a row the same height.
        Text(title.title, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodySmall)
    }
}

@Composable
fun CollectionsRow(collections: List<Collection>, onSelect: (Collection) -> Unit) {
    // Nothing is drawn for an empty list, not even the header.
    if (collections.isEmpty()) return
    Column(Modifier.padding(vertical = 8.dp)) {
        Text("Coleções", Modifier.padding(horizontal = 20.dp, vertical = 6.dp), style = MaterialTheme.typography.titleMedium)
        LazyRow(contentPadding = PaddingValues(horizontal = 20.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // Tiles are keyed by collection id; each is 180 dp wide, so its 16:9 image is about
            // 101 dp tall.
            items(collections, key = { it.id }) { collection ->
                Column(Modifier.width(180.dp).clickable { onSelect(collection) }, verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    AsyncImage(
                        model = DrataroRepository.collectionCover(collection),
                        contentDescription = null,
                        contentScale = ContentScale.Crop,
                        modifier = Modifier.fillMaxWidth().aspectRatio(16f / 9f).clip(RoundedCornerShape(12.dp)).background(panel),
                    )
                    Text(collection.name, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
        }
    }
}

/** The home banner: artwork, logo or name, and the open and "Minha lista" buttons. */
@Composable
fun Hero(title: Title, tablet: Boolean, saved: Boolean, open: () -> Unit, save: () -> Unit) {
    // Both the whole banner and the Assistir button open the title; tablets get 460 dp instead of
    // 380 dp.
    Box(Modifier.fillMaxWidth().height(if (tablet) 460.dp else 380.dp).clickable(onClick = open)) {
        AsyncImage(
            model = DrataroRepository.banner(title, tablet),
            contentDescription = null,
            contentScale = ContentScale.Crop,
            modifier = Modifier.fillMaxSize().background(panel),
        )
        // A gradient from transparent to the background ink darkens the lower part so the logo and
        // buttons stay readable over bright artwork.
        Box(Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(Color.Transparent, ink))))
        Column(Modifier.align(Alignment.BottomStart).padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            val logo = DrataroRepository.logo(title)
            // A logo image replaces the plain title when the repository has one; Fit keeps the
            // whole logo within 72 dp high and at most 260 dp wide.
            if (logo != null) {
                AsyncImage(logo, title.title, Modifier.height(72.dp).widthIn(max = 260.dp), contentScale = ContentScale.Fit)
            } else Text(title.title, style = MaterialTheme.typography.headlineMedium)
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                Button(onClick = open, shape = RoundedCornerShape(15.dp)) {
                    Icon(Icons.Default.PlayArrow, null)
                    Spacer(Modifier.width(8.dp))
                    Text("Assistir")
                }
                Button(
                    onClick = save,
                    shape = RoundedCornerShape(15.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = secondaryButton, contentColor = ink),
                ) {
                    // Icon and label follow saved: a check with "Na lista" when saved, a plus with
                    // "Minha lista" otherwise.
                    Icon(if (saved) Icons.Default.Check else Icons.Default.Add, null)
                    Spacer(Modifier.width(8.dp))
                    Text(if (saved) "Na lista" else "Minha lista")
                }
            }
        }
    }
}
