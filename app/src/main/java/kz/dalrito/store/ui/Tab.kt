/*
 * Declares the three tab values: Catalog, Cart and Orders.
 */
package kz.dalrito.store.ui

enum class Tab { Catalog, Cart, Orders }
