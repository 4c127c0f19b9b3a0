/*
 * A Serializable holder for session and display fields, such as a CSRF token, so it can be put in
 * a Bundle.
 */
package com.dalvorix.storysaver.model

import java.io.Serializable

class LoginSession : Serializable {
    var title: String? = null
    var coverUrl: String? = null
    var id: String? = null
    var username: String? = null
    var csrfToken: String? = null
    var storyType: String? = null
    var thumbnailUrl: String? = null
}
