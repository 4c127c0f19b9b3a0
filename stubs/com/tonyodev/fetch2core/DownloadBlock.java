// Stand-in for the Fetch download manager's fetch2core.DownloadBlock (not served by any registry): a type only.
package com.tonyodev.fetch2core;

public interface DownloadBlock {
}
