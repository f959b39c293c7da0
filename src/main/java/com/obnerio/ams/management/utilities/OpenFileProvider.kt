/*
 * Subclasses FileProvider unchanged, giving the app its own provider class.
 */
package com.obnerio.ams.management.utilities

import androidx.core.content.FileProvider

class OpenFileProvider : FileProvider()
{
}
