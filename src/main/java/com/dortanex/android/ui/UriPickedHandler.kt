package com.dortanex.android.ui

import android.net.Uri
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Transmet l'URI choisie au traitement de l'écran des contacts, avec le scope
 * et l'état capturés.
 */
private class UriPickedHandler(
    private val scope: CoroutineScope,
    private val photo: MutableState<ContactPhotoRecord?>,
    private val uploading: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val onUpload: suspend (ByteArray) -> ContactPhotoRecord,
    private val progress: MutableIntState,
) : (Uri?) -> Unit {
    /**
     * A null uri, which the picker gives when dismissed, is forwarded unchanged; this class only
     * binds the captured scope and state.
     */
    override fun invoke(uri: Uri?) {
        contactsScreenUriPicked(scope, photo, uploading, error, onUpload, progress, uri)
    }
}
