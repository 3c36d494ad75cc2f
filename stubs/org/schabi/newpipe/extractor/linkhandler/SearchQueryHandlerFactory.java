/* Part of the NewPipe Extractor stand-in (see NewPipe). */
package org.schabi.newpipe.extractor.linkhandler;

import java.util.List;

public final class SearchQueryHandlerFactory {
    public SearchQueryHandler fromQuery(String query, List<String> contentFilters, String sortFilter) {
        return new SearchQueryHandler(query, contentFilters);
    }
}
