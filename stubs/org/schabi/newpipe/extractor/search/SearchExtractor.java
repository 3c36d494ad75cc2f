/* Part of the NewPipe Extractor stand-in (see NewPipe): search results, page by page. */
package org.schabi.newpipe.extractor.search;

import org.schabi.newpipe.extractor.InfoItem;
import org.schabi.newpipe.extractor.ListExtractor;
import org.schabi.newpipe.extractor.linkhandler.SearchQueryHandler;

public final class SearchExtractor extends ListExtractor<InfoItem> {
    public SearchExtractor(SearchQueryHandler query) { super(query.getUrl()); }
}
