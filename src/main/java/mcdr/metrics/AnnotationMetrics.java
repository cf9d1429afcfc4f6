package mcdr.metrics;

import java.util.BitSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import mcdr.test.utils.ObjectMgmt;

import messif.objects.util.RankedAbstractObject;
import messif.operations.query.KNNQueryOperation;

/**
 * Precision of subsequence answers against annotated frames.
 */
public class AnnotationMetrics {

	/**
	 * Prints for k = 1..maxK the average over the queries of the share of their first k answers
	 * (seqId_x_offset_length) whose frames overlap the ground-truth frames of the query's category in
	 * that sequence.
	 * 
	 * @param sequencesGT the frames of each category in each sequence: seqId → categoryId → frames
	 */
	public static void printStatistics(Map<String, Map<String, BitSet>> sequencesGT, List<KNNQueryOperation> ops, int maxK) {
		for (int k = 1; k <= maxK; k++) {
			float precisionSum = 0;
			for (KNNQueryOperation op : ops) {
				String categoryId = ObjectMgmt.parseObjectCategoryId(op.getQueryObject());
				int relevant = 0;
				Iterator<RankedAbstractObject> answerIt = op.getAnswer();
				for (int rank = 0; rank < k && answerIt.hasNext(); rank++) {
					String locator = answerIt.next().getObject().getLocatorURI();
					BitSet frames = new BitSet();
					frames.set(ObjectMgmt.parseObjectOffset(locator), ObjectMgmt.parseObjectOffset(locator) + ObjectMgmt.parseObjectLength(locator));
					BitSet gtFrames = sequencesGT.getOrDefault(ObjectMgmt.parseObjectParentSequenceId(locator), Map.of()).get(categoryId);
					if (gtFrames != null && frames.intersects(gtFrames)) {
						relevant++;
					}
				}
				precisionSum += relevant / (float) k;
			}
			System.out.println("k=" + k + ": average precision " + precisionSum / ops.size());
		}
	}
}
