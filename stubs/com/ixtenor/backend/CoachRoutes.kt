// Backend stand-in: a replacement for the real server, for tests and local runs only. Not part of the app.
package com.ixtenor.backend

/**
 * The /coach/app/... endpoints and coach-only seed data (leads, trials, assist tasks, …). This file belongs to the
 * coach side of the stand-in; see the extension point at the top of Backend.kt and the shared tables in Seed.kt.
 */
object CoachRoutes {
    /** Registers the coach routes with route(method, pattern) { req -> … }; called once. */
    fun install() {}

    /** Adds coach-only tables to a freshly seeded store; called by every Backend.reset(). */
    fun seed(s: Store) {}
}
