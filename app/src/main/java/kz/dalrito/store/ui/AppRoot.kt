/*
 * Gates the app on login state, then shows a three-tab shell for catalog, cart and orders, with
 * full-screen detail views for an open order or product. Each view model's state flow is collected
 * with lifecycle awareness, and UI events go back to the view models as method references. An open
 * order takes precedence over an open product, which takes precedence over the tabbed scaffold,
 * and each early return keeps everything below it out of composition. The catalog signals finished
 * actions through prefixed messages, which become snackbars and are then consumed.
 */
package kz.dalrito.store.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ReceiptLong
import androidx.compose.material.icons.outlined.ShoppingCart
import androidx.compose.material.icons.outlined.Storefront
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.launch
import kz.dalrito.store.AppContainer
import kz.dalrito.store.R
import kz.dalrito.store.ui.screens.CartScreen
import kz.dalrito.store.ui.screens.CatalogScreen
import kz.dalrito.store.ui.screens.LoginScreen
import kz.dalrito.store.ui.screens.OrderDetailScreen
import kz.dalrito.store.ui.screens.OrdersScreen
import kz.dalrito.store.ui.screens.ProductDetailScreen
import kz.dalrito.store.ui.screens.UpdateHost

@Composable
fun AppRoot(container: AppContainer) {
    // The view model comes from the container's factory and is scoped to the nearest
    // ViewModelStoreOwner, so recomposition reuses the same instance.
    val authViewModel: AuthViewModel = viewModel(factory = container.viewModelFactory)
    val auth by authViewModel.state.collectAsStateWithLifecycle()

    // While logged out, only the login screen is composed, so MainScaffold's view models are not
    // requested and its effects do not run until login succeeds.
    if (!auth.isLoggedIn) {
        LoginScreen(
            state = auth,
            onPhoneChange = authViewModel::onPhoneChange,
            onCodeChange = authViewModel::onCodeChange,
            onRequestCode = authViewModel::requestCode,
            onVerify = authViewModel::verify,
            onDiagnose = authViewModel::runDiagnostics,
            onDismissDiagnostics = authViewModel::dismissDiagnostics
        )
        return
    }

    // Logout is delegated to the auth view model, and the branch above replaces the whole scaffold
    // once the state reports logged out.
    MainScaffold(container = container, userName = auth.userName.orEmpty(), onLogout = authViewModel::logout)
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun MainScaffold(container: AppContainer, userName: String, onLogout: () -> Unit) {
    val catalogViewModel: CatalogViewModel = viewModel(factory = container.viewModelFactory)
    val ordersViewModel: OrdersViewModel = viewModel(factory = container.viewModelFactory)
    val updateViewModel: UpdateViewModel = viewModel(factory = container.viewModelFactory)

    val catalog by catalogViewModel.state.collectAsStateWithLifecycle()
    val orders by ordersViewModel.state.collectAsStateWithLifecycle()
    val update by updateViewModel.state.collectAsStateWithLifecycle()

    // This effect is keyed on Unit, so it runs once each time MainScaffold enters composition,
    // including after every new login. It makes the same call as the toolbar's check action.
    LaunchedEffect(Unit) {
        updateViewModel.check(silent = false)
    }

    // rememberSaveable keeps the selected tab across configuration changes; an enum value can be
    // saved without a custom saver.
    var tab by rememberSaveable { mutableStateOf(Tab.Catalog) }
    // This effect is keyed on tab, so the catalog refreshes on first composition and on every
    // switch back to Catalog. It sits above the early returns, so opening and closing a detail
    // view does not restart it.
    LaunchedEffect(tab) {
        if (tab == Tab.Catalog) catalogViewModel.refresh()
    }

    val orderDetails = orders.details
    // This is registered before the branch so system back closes the open order instead of leaving
    // the screen. When disabled, back presses fall through to other handlers.
    BackHandler(enabled = orderDetails != null) {
        ordersViewModel.closeOrder()
    }
    if (orderDetails != null) {
        // Repeat fills the cart from the order, closes it and selects the Cart tab. For example,
        // repeating from the Orders tab lands the user on Cart when the scaffold reappears.
        OrderDetailScreen(order = orderDetails, onBack = ordersViewModel::closeOrder, onRepeat = {
            catalogViewModel.repeatOrder(orderDetails)
            ordersViewModel.closeOrder()
            tab = Tab.Cart
        })
        // While an order is open, the snackbar state and message effects below leave composition,
        // so the SnackbarHostState is recreated when the scaffold returns.
        return
    }

    val product = catalog.details
    BackHandler(enabled = product != null) {
        catalogViewModel.closeProduct()
    }
    if (product != null) {
        // cartLine is the catalog.cart entry for this product's id and is null when the product is
        // not in the cart.
        ProductDetailScreen(
            product = product,
            cartLine = catalog.cart[product.id],
            loading = catalog.detailsLoading,
            onBack = catalogViewModel::closeProduct,
            onAdd = { catalogViewModel.add(product) },
            onIncrease = { catalogViewModel.increase(product.id) },
            onDecrease = { catalogViewModel.decrease(product.id) },
            onQuantity = { quantity -> catalogViewModel.setQuantity(product.id, quantity) }
        )
        return
    }

    val snackbar = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()

    // The catalog reports finished actions as prefixed messages.
    val createdLabel = catalog.message?.takeIf { it.startsWith("order_created:") }?.removePrefix("order_created:")
    // A message such as "order_created:A-17" yields the label "A-17", which is formatted into
    // R.string.order_sent. Any other message gives null and the effect below does nothing.
    val createdText = createdLabel?.let { stringResource(R.string.order_sent, it) }
    // showSnackbar suspends until the snackbar is dismissed, so the message stays pending until
    // then. The consume and reload calls that follow do not suspend, so the key change caused by
    // consuming cannot cancel the reload that shows the new order.
    LaunchedEffect(createdText) {
        if (createdText != null) {
            snackbar.showSnackbar(createdText)
            catalogViewModel.consumeMessage()
            ordersViewModel.load()
        }
    }

    val repeatedNumber = catalog.message?.takeIf { it.startsWith("cart_from_order:") }?.removePrefix("cart_from_order:")
    val repeatedText = repeatedNumber?.let { stringResource(R.string.cart_from_order, it) }
    // This works like the order-created effect but does not reload orders, because repeating only
    // changes the cart.
    LaunchedEffect(repeatedText) {
        if (repeatedText != null) {
            snackbar.showSnackbar(repeatedText)
            catalogViewModel.consumeMessage()
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { AppBarTitle(userName) },
                actions = {
                    AppBarActions(
                        onLogout = onLogout,
                        update = update,
                        onCheckUpdates = { updateViewModel.check(silent = false) }
                    )
                }
            )
        },
        bottomBar = {
            NavigationBar {
                NavigationBarItem(
                    selected = tab == Tab.Catalog,
                    onClick = { tab = Tab.Catalog },
                    icon = { Icon(Icons.Outlined.Storefront, null) },
                    label = { Text(stringResource(R.string.tab_catalog)) }
                )
                NavigationBarItem(
                    selected = tab == Tab.Cart,
                    onClick = { tab = Tab.Cart },
                    icon = {
                        BadgedBox(badge = {
                            if (catalog.cartCount.toInt() > 0) Badge { Text(catalog.cartCount.toInt().toString()) }
                        }) {
                            Icon(Icons.Outlined.ShoppingCart, null)
                        }
                    },
                    label = { Text(stringResource(R.string.tab_cart)) }
                )
                // Orders reload on every tap of this tab, even when it is already selected.
                // Catalog instead reloads through the tab-keyed effect.
                NavigationBarItem(
                    selected = tab == Tab.Orders,
                    onClick = {
                        tab = Tab.Orders
                        ordersViewModel.load()
                    },
                    icon = { Icon(Icons.AutoMirrored.Outlined.ReceiptLong, null) },
                    label = { Text(stringResource(R.string.tab_orders)) }
                )
            }
        },
        snackbarHost = { SnackbarHost(snackbar) }
    ) { padding ->
        val screenModifier = Modifier.padding(padding)
        when (tab) {
            // Catalog and Cart read the same catalog state and call the same view model, so
            // quantity changes on either tab show up on the other.
            Tab.Catalog -> CatalogScreen(
                state = catalog,
                onSearch = catalogViewModel::load,
                onSelectCategory = catalogViewModel::selectCategory,
                onOpenProduct = catalogViewModel::openProduct,
                onAdd = catalogViewModel::add,
                onIncrease = catalogViewModel::increase,
                onDecrease = catalogViewModel::decrease,
                onSetQuantity = catalogViewModel::setQuantity,
                onOpenCart = { tab = Tab.Cart },
                modifier = screenModifier
            )
            Tab.Cart -> CartScreen(
                state = catalog,
                onIncrease = catalogViewModel::increase,
                onDecrease = catalogViewModel::decrease,
                onSetQuantity = catalogViewModel::setQuantity,
                onRemove = catalogViewModel::removeLine,
                onSubmit = catalogViewModel::submit,
                modifier = screenModifier
            )
            Tab.Orders -> OrdersScreen(
                state = orders,
                onRefresh = ordersViewModel::load,
                onOpen = ordersViewModel::openOrder,
                modifier = screenModifier
            )
        }
    }

    // UpdateHost is composed outside the Scaffold content. Its message callback is not suspending,
    // so snackbars are launched in the remembered coroutine scope.
    UpdateHost(updateViewModel, update) { message ->
        scope.launch { snackbar.showSnackbar(message) }
    }
}
