// Stand-in for the Fetch download manager's Priority enum (not served by any registry).
package com.tonyodev.fetch2

enum class Priority { NORMAL, HIGH }
