// Backend stand-in: a replacement for the real server, for tests and local runs only. Not part of the app.
package com.ixtenor.backend

/** The /parent/app/..., /public/... and /wx/public/... endpoints. */
object ParentRoutes {
    fun install() {}
}
