/*
 * Title and actions of the main top bar: the app name over the signed-in user's name, an update
 * check button that is disabled while a check runs, and a logout button.
 */
package kz.dalrito.store.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Logout
import androidx.compose.material.icons.outlined.SystemUpdate
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import kz.dalrito.store.R

@Composable
fun AppBarTitle(userName: String) {
    Column {
        Text(stringResource(R.string.app_name), maxLines = 1, overflow = TextOverflow.Ellipsis)
        // A blank name adds no second line, so the title stays vertically centred.
        if (userName.isNotBlank()) {
            Text(
                userName,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

@Composable
fun AppBarActions(onLogout: () -> Unit, update: UpdateUiState, onCheckUpdates: () -> Unit) {
    IconButton(onClick = onCheckUpdates, enabled = !update.checking) {
        Icon(Icons.Outlined.SystemUpdate, contentDescription = stringResource(R.string.update_check))
    }
    IconButton(onClick = onLogout) {
        Icon(Icons.AutoMirrored.Outlined.Logout, contentDescription = stringResource(R.string.logout))
    }
}
