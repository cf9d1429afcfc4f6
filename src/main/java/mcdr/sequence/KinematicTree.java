package mcdr.sequence;

import java.util.HashMap;
import java.util.Map;

/**
 * Skeleton definitions for the pose convertors.
 */
public class KinematicTree {
	/**
	 * The bones of the 31-joint Vicon skeleton as {parent joint, child joint}, each parent placed
	 * before its children: root 0; left leg 1-5; right leg 6-10; spine, neck and head 11-16; left arm
	 * 17-23; right arm 24-30.
	 */
	public static final int[][] KINEMATIC_TREE_VICON = {
			{0, 1}, {1, 2}, {2, 3}, {3, 4}, {4, 5},
			{0, 6}, {6, 7}, {7, 8}, {8, 9}, {9, 10},
			{0, 11}, {11, 12}, {12, 13}, {13, 14}, {14, 15}, {15, 16},
			{13, 17}, {17, 18}, {18, 19}, {19, 20}, {20, 21}, {21, 22}, {20, 23},
			{13, 24}, {24, 25}, {25, 26}, {26, 27}, {27, 28}, {28, 29}, {27, 30}};

	/**
	 * A length for each bone of KINEMATIC_TREE_VICON, by its child joint: plain lengths of an adult
	 * body in centimetres.
	 */
	public static final Map<Integer, Float> BONE_LENGTH_MAP_HDM05 = new HashMap<>();

	static {
		float[] lengths = {0f, 10f, 42f, 40f, 14f, 5f, 10f, 42f, 40f, 14f, 5f, 10f, 10f, 10f, 8f, 8f, 10f,
				15f, 28f, 25f, 1f, 8f, 4f, 4f, 15f, 28f, 25f, 1f, 8f, 4f, 4f};
		for (int[] bone : KINEMATIC_TREE_VICON) {
			BONE_LENGTH_MAP_HDM05.put(bone[1], lengths[bone[1]]);
		}
	}
}
