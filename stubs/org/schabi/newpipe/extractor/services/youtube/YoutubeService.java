/* Part of the NewPipe Extractor stand-in (see NewPipe): the YouTube service's search. */
package org.schabi.newpipe.extractor.services.youtube;

import org.schabi.newpipe.extractor.linkhandler.SearchQueryHandler;
import org.schabi.newpipe.extractor.linkhandler.SearchQueryHandlerFactory;
import org.schabi.newpipe.extractor.search.SearchExtractor;

public final class YoutubeService {
    private final SearchQueryHandlerFactory search = new SearchQueryHandlerFactory();

    public SearchQueryHandlerFactory getSearchQHFactory() { return search; }

    public SearchExtractor getSearchExtractor(SearchQueryHandler query) { return new SearchExtractor(query); }
}
