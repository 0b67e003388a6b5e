/*
 * Full-screen product card: photo, price per unit, article and attributes, and the cart control.
 * Without a cart line it offers an add button; with one it shows a stepper whose quantity opens
 * QuantityDialog. Its only local state is whether that dialog is open.
 */
package kz.dalrito.store.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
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
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import kz.dalrito.store.R
import kz.dalrito.store.data.ProductDto
import kz.dalrito.store.ui.CartLine
import kz.dalrito.store.ui.formatMoney
import kz.dalrito.store.ui.unitLabel

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProductDetailScreen(
    product: ProductDto,
    cartLine: CartLine?,
    loading: Boolean,
    onBack: () -> Unit,
    onAdd: () -> Unit,
    onIncrease: () -> Unit,
    onDecrease: () -> Unit,
    onQuantity: (Double) -> Unit,
) {
    var editing by remember { mutableStateOf(false) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(product.name, maxLines = 1, overflow = TextOverflow.Ellipsis) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.back))
                    }
                },
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState()),
        ) {
            // The bar sits at the top while full details load; the list data stays visible below.
            if (loading) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())

            Column(
                modifier = Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                val shape = RoundedCornerShape(12.dp)
                val image = product.coverImage ?: product.images.firstOrNull()
                if (image != null) {
                    AsyncImage(
                        model = image,
                        contentDescription = product.name,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(240.dp)
                            .clip(shape),
                        contentScale = ContentScale.Crop,
                    )
                } else {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(240.dp)
                            .clip(shape)
                            .background(MaterialTheme.colorScheme.surfaceVariant),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            stringResource(R.string.product_no_photo),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }

                Spacer(Modifier.height(6.dp))
                Text(product.name, style = MaterialTheme.typography.titleLarge)
                Text(
                    product.price?.let {
                        stringResource(R.string.catalog_unit_price, formatMoney(it.amountMinor, it.currency), unitLabel(product.unit))
                    } ?: stringResource(R.string.no_price),
                    style = MaterialTheme.typography.titleMedium,
                    color = MaterialTheme.colorScheme.primary,
                )
                Detail(stringResource(R.string.product_sku, product.sku))
                Detail(stringResource(R.string.product_unit, unitLabel(product.unit)))
                product.weightG?.let { Detail(stringResource(R.string.product_weight, it)) }
                product.shelfLifeDays?.let { Detail(stringResource(R.string.product_shelf_life, it)) }
                product.shortDescription?.takeIf { it.isNotBlank() }?.let {
                    Text(it, style = MaterialTheme.typography.bodyMedium)
                }

                Spacer(Modifier.height(12.dp))
                if (cartLine == null) {
                    Button(onClick = onAdd, modifier = Modifier.fillMaxWidth()) {
                        Text(stringResource(R.string.add_to_cart))
                    }
                } else {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        IconButton(onClick = onDecrease) { Icon(Icons.Default.Remove, contentDescription = null) }
                        QuantityTextButton(cartLine.quantity, cartLine.quantityDecimals) { editing = true }
                        IconButton(onClick = onIncrease) { Icon(Icons.Default.Add, contentDescription = null) }
                        Text(
                            unitLabel(cartLine.unit),
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
            }
        }
    }

    // The dialog closes by itself if the line disappears, e.g. after decreasing to zero.
    if (editing && cartLine != null) {
        QuantityDialog(
            productName = product.name,
            initialQuantity = cartLine.quantity,
            decimals = cartLine.quantityDecimals,
            unit = cartLine.unit,
            onDismiss = { editing = false },
            onConfirm = { value ->
                onQuantity(value)
                editing = false
            },
        )
    }
}

@Composable
private fun Detail(text: String) {
    Text(
        text,
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}
