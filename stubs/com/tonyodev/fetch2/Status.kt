// Stand-in for the Fetch download manager's Status enum (not served by any registry): a download's state.
package com.tonyodev.fetch2

enum class Status { ADDED, QUEUED, DOWNLOADING, PAUSED, COMPLETED, FAILED, DELETED }
