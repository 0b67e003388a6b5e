/*
 * Renders the product catalogue from an immutable CatalogUiState and reports every user action
 * upward through callbacks. Its only local state is the search text being typed and the cart line
 * whose quantity is being edited. Top to bottom it shows a search field, a two-row category
 * picker, an optional error line, a loading spinner, the product list and a cart button. Each
 * product row finds its cart line by product id, and that decides between an add button and a
 * quantity stepper. Tapping a quantity opens QuantityDialog, which sends the confirmed value
 * through onSetQuantity and then closes.
 */
package kz.dalrito.store.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Image
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import kz.dalrito.store.R
import kz.dalrito.store.data.ProductDto
import kz.dalrito.store.ui.CartLine
import kz.dalrito.store.ui.CatalogUiState
import kz.dalrito.store.ui.formatMoney
import kz.dalrito.store.ui.formatQuantity
import kz.dalrito.store.ui.errorText
import kz.dalrito.store.ui.unitLabel

@Composable
fun CatalogScreen(
    state: CatalogUiState,
    onSearch: (String) -> Unit,
    onSelectCategory: (String?) -> Unit,
    onAdd: (ProductDto) -> Unit,
    onIncrease: (String) -> Unit,
    onDecrease: (String) -> Unit,
    onSetQuantity: (String, Double) -> Unit,
    onOpenProduct: (ProductDto) -> Unit,
    onOpenCart: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Seeded from state.search only on first composition, because remember has no key, so later
    // changes to state.search do not overwrite what the user typed. onSearch fires only on the
    // keyboard search action, not on every keystroke.
    var query by remember { mutableStateOf(state.search) }
    // A snapshot of the cart line taken when its quantity is tapped. While it is non-null the
    // dialog at the bottom of this function is shown.
    var editing by remember { mutableStateOf<CartLine?>(null) }

    Column(modifier = modifier.fillMaxSize()) {
        OutlinedTextField(
            value = query,
            onValueChange = { query = it },
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 8.dp),
            singleLine = true,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(onSearch = { onSearch(query) }),
            label = { Text("\uD83D\uDD0E") },
        )

        // Категории: выбранная «мать-категория» показывает её под-категории (второй ряд).
        // Родитель ищем и по выбранному сабу — чтобы второй ряд не пропадал после выбора.
        if (state.categories.isNotEmpty()) {
            // Picks the top-level category that owns the second row. It first tries a direct match
            // on selectedCategoryId, then a parent whose children contain that id. Example:
            // selecting child b under parent A still yields A, so A stays highlighted. A null or
            // unknown id yields null, and only one level of children is searched.
            val activeParent = state.categories.firstOrNull { it.id == state.selectedCategoryId }
                ?: state.categories.firstOrNull { parent ->
                    parent.children.any { it.id == state.selectedCategoryId }
                }
            LazyRow(
                modifier = Modifier.fillMaxWidth(),
                contentPadding = PaddingValues(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The leading chip clears the filter by passing null. It counts as selected
                // whenever no parent resolves, including when the selected id matches no loaded
                // category.
                item {
                    FilterChip(
                        selected = activeParent == null,
                        onClick = { onSelectCategory(null) },
                        label = { Text("📦") },
                    )
                }
                // Category ids serve as LazyRow keys, so they must be unique within the row.
                items(state.categories, key = { it.id }) { category ->
                    FilterChip(
                        selected = category.id == activeParent?.id,
                        onClick = { onSelectCategory(category.id) },
                        label = { Text(category.name) },
                    )
                }
            }
            // orEmpty turns a missing parent into an empty list, so the branches below only need
            // to check activeParent and isEmpty.
            val subs = activeParent?.children.orEmpty()
            LazyRow(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 6.dp),
                contentPadding = PaddingValues(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Когда под-категорий нет — показываем заглушку-чип.
                if (activeParent == null) {
                    // The second row is always emitted. With no active parent it holds a single
                    // disabled placeholder chip.
                    item { PlaceholderChip("📦") }
                } else if (subs.isEmpty()) {
                    item { PlaceholderChip("✨") }
                } else {
                    // The parent's own chip leads its children so the user can widen a child
                    // selection back to the whole parent. It is selected only when the parent
                    // itself, not one of its children, is the selection.
                    item {
                        FilterChip(
                            selected = state.selectedCategoryId == activeParent.id,
                            onClick = { onSelectCategory(activeParent.id) },
                            label = { Text(activeParent.name) },
                        )
                    }
                    items(subs, key = { it.id }) { sub ->
                        FilterChip(
                            selected = sub.id == state.selectedCategoryId,
                            onClick = { onSelectCategory(sub.id) },
                            label = { Text(sub.name) },
                        )
                    }
                }
            }
        }

        // errorText can return null. In that case an empty Text is still laid out with its
        // padding.
        state.error?.let { error ->
            Text(
                text = errorText(error) ?: "",
                color = MaterialTheme.colorScheme.error,
                modifier = Modifier.padding(horizontal = 16.dp),
            )
        }

        // The spinner sits above the list rather than replacing it, so products already loaded
        // stay visible during a reload.
        if (state.loading) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(24.dp),
                horizontalArrangement = Arrangement.Center,
            ) { CircularProgressIndicator() }
        }

        // weight(1f) gives the list all height left over, which keeps the cart button pinned below
        // it.
        LazyColumn(
            modifier = Modifier.weight(1f),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The empty marker is suppressed while loading, so it does not flash before the first
            // results arrive.
            if (!state.loading && state.products.isEmpty()) {
                item { Text("😐") }
            }
            // For every product the cart line is looked up by productId. The edit lambda reads the cart line when tapped and
            // stores it in editing.
            items(state.products, key = { it.id }) { product ->
                ProductRow(
                    product = product,
                    line = state.cart[product.id],
                    onAdd = { onAdd(product) },
                    onIncrease = { onIncrease(product.id) },
                    onDecrease = { onDecrease(product.id) },
                    onEditQuantity = { editing = state.cart[product.id] },
                    onOpen = { onOpenProduct(product) },
                )
            }
        }

        // The count passed to the label is the number of distinct cart lines, not the sum of their
        // quantities.
        if (state.cart.isNotEmpty()) {
            Button(
                onClick = onOpenCart,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp),
            ) { Text(stringResource(R.string.cart_with_count, state.cart.size)) }
        }
    }

    // The dialog's initial values come from the snapshot in editing, so cart changes made while it
    // is open are not reflected. Confirm calls onSetQuantity before clearing editing. Dismiss only
    // clears it.
    editing?.let { line ->
        QuantityDialog(
            productName = line.name,
            initialQuantity = line.quantity,
            decimals = line.quantityDecimals,
            unit = line.unit,
            onDismiss = { editing = null },
            onConfirm = { value ->
                onSetQuantity(line.productId, value)
                editing = null
            },
        )
    }
}

/**
 * Draws one product card. The whole card opens the product, and the trailing control depends on
 * whether a cart line exists for it.
 */
@Composable
private fun ProductRow(
    product: ProductDto,
    line: CartLine?,
    onAdd: () -> Unit,
    onIncrease: () -> Unit,
    onDecrease: () -> Unit,
    onEditQuantity: () -> Unit,
    onOpen: () -> Unit,
) {
    // The inner buttons handle their own clicks, so only taps outside them reach onOpen.
    Card(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onOpen),
        colors = CardDefaults.cardColors(),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Uses coverImage if present, otherwise the first gallery image. If both are absent
            // the thumbnail shows the placeholder icon.
            ProductThumbnail(url = product.coverImage ?: product.images.firstOrNull())
            Spacer(Modifier.width(12.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(product.name, style = MaterialTheme.typography.titleSmall)
                // amountMinor and currency go to formatMoney, and the result is followed by a
                // slash and the unit label. A product without a price shows the no_price string
                // resource instead.
                val priceText = product.price?.let { "${formatMoney(it.amountMinor, it.currency)} / ${unitLabel(product.unit)}" }
                    ?: stringResource(R.string.no_price)
                Text(
                    text = priceText,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // Without a cart line the row offers only an add button. Once added, the stepper
            // replaces it.
            if (line == null) {
                TextButton(onClick = onAdd) { Text("➕") }
            } else {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    IconButton(onClick = onDecrease) { Text("🤏") }
                    // The quantity is formatted with the line's own decimal count. The text itself
                    // is clickable and opens the quantity dialog through onEditQuantity.
                    Text(
                        formatQuantity(line.quantity, line.quantityDecimals),
                        modifier = Modifier
                            .clickable(onClick = onEditQuantity)
                            .padding(horizontal = 10.dp, vertical = 6.dp),
                        style = MaterialTheme.typography.titleMedium,
                    )
                    IconButton(onClick = onIncrease) { Text("✨") }
                }
            }
        }
    }
}

@Composable
private fun PlaceholderChip(text: String) {
    // Always disabled and never selected, with a no-op click, so it only fills the row visually.
    FilterChip(
        selected = false,
        onClick = { },
        label = {
            Text(
                text,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        },
        enabled = false,
    )
}

/** Квадрат 56dp со скруглением: картинка через Coil или иконка-плейсхолдер. */
@Composable
private fun ProductThumbnail(url: String?) {
    val shape = RoundedCornerShape(10.dp)
    // One modifier is shared by both branches, so the placeholder and the loaded image get the
    // same 56dp size and rounded clip.
    val modifier = Modifier
        .size(56.dp)
        .clip(shape)
    if (url == null) {
        Box(
            modifier = modifier.background(MaterialTheme.colorScheme.surfaceVariant),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = Icons.Filled.Image,
                contentDescription = null,
                modifier = Modifier.size(22.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    } else {
        // Crop scales the image to fill the square and trims whatever overflows, so images of any
        // aspect ratio stay inside the same tile.
        AsyncImage(
            model = url,
            contentDescription = null,
            contentScale = ContentScale.Crop,
            modifier = modifier,
        )
    }
}
