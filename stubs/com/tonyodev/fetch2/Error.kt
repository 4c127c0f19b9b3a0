// Stand-in for the Fetch download manager's Error enum (not served by any registry): why a download failed.
package com.tonyodev.fetch2

enum class Error { NONE, UNKNOWN, REQUEST_NOT_SUCCESSFUL }
