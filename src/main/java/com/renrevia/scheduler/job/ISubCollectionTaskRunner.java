/*
 * A task runner that can also fill a Task.SubCollectionInfo for one named collection or for all
 * collections.
 */
package com.renrevia.scheduler.job;

public interface ISubCollectionTaskRunner extends ITaskRunner {
    void populateSubCollectionInfo(String collectionName, boolean allCollections, Task.SubCollectionInfo subCollectionInfo) throws Exception;
}
