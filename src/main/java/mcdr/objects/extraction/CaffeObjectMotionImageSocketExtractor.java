package mcdr.objects.extraction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;
import java.util.stream.IntStream;

import mcdr.preprocessing.transformation.SequenceMocapConvertor;
import mcdr.sequence.SequenceMocap;

import messif.objects.keys.AbstractObjectKey;

/**
 * The sequence preprocessing helpers of the extractor. Poses are float[] of the x,y,z coordinates of
 * each joint in turn; joint 0 is the root.
 */
public class CaffeObjectMotionImageSocketExtractor {

	/**
	 * The convertors that the flags switch on, in this order.
	 * 
	 * @param seqClass the class of the converted sequences, with a public constructor taking its poses
	 * @param reduceFps keeps every (originalFps / reducedFps)-th pose
	 * @param normalizeRotation turns each pose around the vertical (y) axis, so that the line from
	 *        the second to the first hip (the first two joints the kinematic tree hangs on the root)
	 *        points along x
	 * @param normalizePosition moves each pose so that its root is at the origin
	 * @param normalizeBoneLengths sets each bone of the kinematic tree to its length in boneLengthMap,
	 *        keeping its direction
	 * @param normalizeSize scales each pose around its root, so that its joint farthest from the root
	 *        is 1 away
	 */
	public static List<SequenceMocapConvertor<SequenceMocap<?>>> createSequenceConvertors(Class<? extends SequenceMocap<?>> seqClass,
			int originalFps, int reducedFps, boolean reduceFps, boolean normalizeRotation, boolean normalizePosition,
			boolean normalizeBoneLengths, boolean normalizeSize, Map<Integer, Float> boneLengthMap, int[][] kinematicTree) {
		List<SequenceMocapConvertor<SequenceMocap<?>>> rtv = new ArrayList<>();
		if (reduceFps) {
			int step = Math.max(1, originalFps / reducedFps);
			rtv.add(createConvertor(seqClass, poses -> IntStream.range(0, poses.length).filter(i -> i % step == 0).mapToObj(i -> poses[i]).toArray(float[][]::new)));
		}
		if (normalizeRotation) {
			int[] hips = Arrays.stream(kinematicTree).filter(bone -> bone[0] == 0).mapToInt(bone -> bone[1]).limit(2).toArray();
			rtv.add(createPoseConvertor(seqClass, pose -> {
				double angle = Math.atan2(pose[3 * hips[0] + 2] - pose[3 * hips[1] + 2], pose[3 * hips[0]] - pose[3 * hips[1]]);
				double cos = Math.cos(angle), sin = Math.sin(angle);
				float[] rtvPose = pose.clone();
				for (int i = 0; i < pose.length; i += 3) {
					float dx = pose[i] - pose[0], dz = pose[i + 2] - pose[2];
					rtvPose[i] = pose[0] + (float) (dx * cos + dz * sin);
					rtvPose[i + 2] = pose[2] + (float) (dz * cos - dx * sin);
				}
				return rtvPose;
			}));
		}
		if (normalizePosition) {
			rtv.add(createPoseConvertor(seqClass, pose -> scaleAroundRoot(pose, 1f, false)));
		}
		if (normalizeBoneLengths) {
			rtv.add(createPoseConvertor(seqClass, pose -> {
				float[] rtvPose = pose.clone();
				for (int[] bone : kinematicTree) {
					double length = 0;
					for (int c = 0; c < 3; c++) {
						length += Math.pow(pose[3 * bone[1] + c] - pose[3 * bone[0] + c], 2);
					}
					length = Math.sqrt(length);
					for (int c = 0; c < 3; c++) {
						float direction = length == 0 ? 0f : (float) ((pose[3 * bone[1] + c] - pose[3 * bone[0] + c]) / length);
						rtvPose[3 * bone[1] + c] = rtvPose[3 * bone[0] + c] + direction * boneLengthMap.get(bone[1]);
					}
				}
				return rtvPose;
			}));
		}
		if (normalizeSize) {
			rtv.add(createPoseConvertor(seqClass, pose -> {
				double maxDistance = 0;
				for (int i = 0; i < pose.length; i += 3) {
					maxDistance = Math.max(maxDistance, Math.sqrt(Math.pow(pose[i] - pose[0], 2) + Math.pow(pose[i + 1] - pose[1], 2) + Math.pow(pose[i + 2] - pose[2], 2)));
				}
				return scaleAroundRoot(pose, (float) (1 / maxDistance), true);
			}));
		}
		return rtv;
	}

	/**
	 * Each coordinate's offset from the root's times scale, added to the root's if keepRoot.
	 */
	private static float[] scaleAroundRoot(float[] pose, float scale, boolean keepRoot) {
		float[] rtv = new float[pose.length];
		for (int i = 0; i < pose.length; i++) {
			rtv[i] = (pose[i] - pose[i % 3]) * scale + (keepRoot ? pose[i % 3] : 0f);
		}
		return rtv;
	}

	private static SequenceMocapConvertor<SequenceMocap<?>> createPoseConvertor(Class<? extends SequenceMocap<?>> seqClass, UnaryOperator<float[]> poseConversion) {
		return createConvertor(seqClass, poses -> Arrays.stream(poses).map(poseConversion).toArray(float[][]::new));
	}

	private static SequenceMocapConvertor<SequenceMocap<?>> createConvertor(Class<? extends SequenceMocap<?>> seqClass, UnaryOperator<float[][]> conversion) {
		return sequence -> {
			try {
				SequenceMocap<?> rtv = seqClass.getConstructor(float[][].class).newInstance((Object) conversion.apply((float[][]) sequence.getSubsequenceData(0, sequence.getSequenceLength())));
				rtv.setObjectKey(new AbstractObjectKey(sequence.getLocatorURI()));
				return rtv;
			} catch (ReflectiveOperationException e) {
				throw new IllegalArgumentException(seqClass + " has no public constructor taking its poses", e);
			}
		};
	}

	/**
	 * The sequence passed through each convertor in turn.
	 */
	public static SequenceMocap<?> normalizeSequence(SequenceMocap<?> sequence, List<SequenceMocapConvertor<SequenceMocap<?>>> convertors) {
		for (SequenceMocapConvertor<SequenceMocap<?>> convertor : convertors) {
			sequence = convertor.convert(sequence);
		}
		return sequence;
	}
}
