// Stand-in for the Fetch download manager's NetworkType enum (not served by any registry).
package com.tonyodev.fetch2

enum class NetworkType { ALL }
