/*
 * Orders test nodes into runnable batches using tag dependencies. Each test may carry
 * space-separated tags and predecessors attributes, and it becomes runnable only when no
 * unreleased test still holds one of its predecessor tags. add wraps a node and counts how many
 * tests carry each tag. pollNextTestsBatch strips tags whose count has reached zero, sorts the
 * tests, hands out the predecessor-free prefix as one batch, and decrements that batch's tag
 * counts so the next poll can release the tests that depend on them.
 */
package Core;

import Utils.BatchConfiguration;
import Utils.Holders;
import Utils.XMLHandler;

import java.rmi.UnexpectedException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Node;

public class TestQueue {
    /**
     * One queued test. Its predecessor list shrinks as tags are released, and the ordering
     * compares only how many predecessors remain.
     */
    public class TestQueueElement implements Comparable<TestQueueElement> {
        private Node nNode;
        private BatchConfiguration batchConfiguration;
        private List<String> tagsList = new LinkedList<>();

        private List<String> predecessorsTagsList = new LinkedList<>();
        public TestQueueElement(Node nNode, BatchConfiguration batchConfiguration){
            this.nNode = nNode;
            this.batchConfiguration = batchConfiguration;
            initializePredecessors();
        }

        public List<String> getnPredecessors(){
            return predecessorsTagsList;
        }

        /**
         * Removes every occurrence of the tag, so duplicates listed in the attribute disappear
         * together.
         */
        public void removePredecessor(String tag){
            Iterator<String> iterator = predecessorsTagsList.iterator();
            while(iterator.hasNext()) {
                if (iterator.next().equals(tag)) {
                    try {
                        iterator.remove();
                    } catch (Exception ex){
                        System.out.println("exception");

                    }
                }
            }
        }

        public boolean hasPredecessors(){
            if(predecessorsTagsList.size() >0 ) return true;
            return false;
        }

        public List<String> getTagsList(){
            return tagsList;
        }

        /**
         * Both attributes are split on single spaces. The tags become a fixed-size view of the
         * array, while the predecessors are copied into a LinkedList because removePredecessor
         * deletes from it. A missing attribute leaves the empty default in place.
         */
        private void initializePredecessors(){
            String testTags = XMLHandler.getAttributeValue(nNode,"tags", null);
            String predecessorsTags = XMLHandler.getAttributeValue(nNode,"predecessors", null);
            if(testTags!=null) {
                String[] tags = testTags.split(" ");
                tagsList = Arrays.asList(tags);
            }

            if(predecessorsTags!=null) {
                String[] predecessorsTagsArray = predecessorsTags.split(" ");
                predecessorsTagsList = new LinkedList<String>(Arrays.asList(predecessorsTagsArray));
            }
        }

        public Node getnNode(){
            return nNode;
        }

        public BatchConfiguration getBatchConfiguration() {
            return batchConfiguration;
        }

        @Override
        public int compareTo(TestQueueElement o) {
            // Fewer remaining predecessors sorts first: sizes 0 and 2 give -2.
            return predecessorsTagsList.size()-o.predecessorsTagsList.size();
        }
    }

    private LinkedList<TestQueueElement> tests = new LinkedList<>();
    /**
     * Per tag, the number of tests carrying it that have not yet been handed out in a batch. Zero
     * means the tag is satisfied.
     */
    private HashMap<String,Integer> tagsCounter = new HashMap<>();

    public void add(Node nNode, BatchConfiguration batchConfiguration){
        TestQueueElement testQueueElement =  new TestQueueElement(nNode,batchConfiguration);
        tests.add(testQueueElement);
        // A test without tags adds nothing to the counter, so no other test can be waiting on it.
        if(testQueueElement.getTagsList().isEmpty()) {
            return;
        }
        for(String tag: testQueueElement.getTagsList()){
            if(!tagsCounter.containsKey(tag)) {
                tagsCounter.put(tag, 1);
            }
            else{
                tagsCounter.put(tag, tagsCounter.get(tag)+1);
            }
        }
    }

    public boolean isEmpty(){
        return tests.isEmpty();
    }

    public LinkedList<TestQueueElement> pollNextTestsBatch() throws Exception {
        // Releases dependencies first: a tag whose count is zero is stripped from every remaining
        // test's predecessors.
        for(Map.Entry<String, Integer> tagEntry: tagsCounter.entrySet()){
            if(tagEntry.getValue()<0){
                throw new UnexpectedException("tag count cannot be below 0");
            }
            if(tagEntry.getValue()==0){
                for(TestQueueElement testElement: tests){
                    testElement.removePredecessor(tagEntry.getKey());
                }
            }
        }
        Collections.sort(tests);
        LinkedList<TestQueueElement> tmpList = new LinkedList<>();

        // After sorting, a first element that still has predecessors means nothing can run
        if(tests.get(0).hasPredecessors()){
            // Diagnoses the stall from the first blocked test only: first an unknown tag, then a
            // self-reference, and otherwise a cycle is reported.
            for(String predecessor: tests.get(0).getnPredecessors()){
                if (!tagsCounter.containsKey(predecessor)){
                    throw new Exception("Cannot resolve predecessors. Waiting for a test with a tag that doesn't exist.");
                }
            }
            for(String predecessor: tests.get(0).getnPredecessors()){
                if (tests.get(0).getTagsList().contains(predecessor)){
                    throw new Exception("Cannot resolve predecessors. A test cannot be its own predecessor.");
                }
            }
            throw new Exception("Cannot resolve predecessors conflict. A cycle was detected.");
        }

            // Because the list was sorted, the predecessor-free tests form a contiguous prefix.
            while(!tests.isEmpty() && !tests.get(0).hasPredecessors()){
                TestQueueElement testElement = tests.remove(0);
                // With no execution tags every test is included. Otherwise, one matching tag is
                // enough, and each non-matching tag is removed from the counter, so a later test
                // waiting on it fails the unknown-tag check.
                boolean shouldBeIncluded = (Holders.getExecutionTagsHolder().isEmpty());
                for(String tag: testElement.getTagsList()){
                    if(Holders.getExecutionTagsHolder().isEmpty() || Holders.getExecutionTagsHolder().contains(tag)){
                        shouldBeIncluded = true;
                    }
                    else{
                        tagsCounter.remove(tag);
                    }
                }
                if(shouldBeIncluded){
                    tmpList.add(testElement);
                    for(String tag:testElement.getTagsList()){
                        // Counts drop only after selection, so dependents of this batch are
                        // released on the next poll, not in this one.
                        if(tagsCounter.containsKey(tag))
                            tagsCounter.put(tag,tagsCounter.get(tag)-1);
                    }
                }
            }
        return tmpList;
    }
}
