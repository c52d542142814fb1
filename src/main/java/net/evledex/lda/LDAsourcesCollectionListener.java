/*
 * Receives each source's refresh start and finish; finish carries false when the download task
 * failed.
 */
package net.evledex.lda;

public interface LDAsourcesCollectionListener {
    public void ldaSourcesCollectionDidStartRefresh(LDAsourcesCollection collection, LDAsource source);
    public void ldaSourcesCollectionDidFinishRefresh(LDAsourcesCollection collection, LDAsource source, Boolean success);
}
