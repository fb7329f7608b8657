package com.collections.mobile

import standin.books.BookLookupStandIn
import standin.comics.GcdStandIn
import standin.lookups.DvdLookupStandIn
import standin.lookups.MovieLookupStandIn
import standin.lookups.MusicLookupStandIn
import updatesite.UpdateSiteStandIn

/** Starts every stand-in for the fixed public hosts (lookups and the update site) on the shared HTTPS server. */
fun startWebStandIns(appName: String) {
    BookLookupStandIn.start()
    GcdStandIn.start()
    MusicLookupStandIn.register()
    MovieLookupStandIn.register()
    DvdLookupStandIn.register()
    UpdateSiteStandIn.start(appName)
}
