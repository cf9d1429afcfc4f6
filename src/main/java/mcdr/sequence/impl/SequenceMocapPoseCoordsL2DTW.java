/*
 * Holds each pose as one flat array of coordinates and compares two sequences by a normalized DTW.
 * In that DTW, getPiecewiseDist gives the Euclidean distance between one pose of each sequence.
 * The stream constructor parses a single data line, and writeData writes the same format back.
 */
package mcdr.sequence.impl;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.stream.Collectors;

import mcdr.sequence.SequenceMocap;

import messif.objects.LocalAbstractObject;
import messif.objects.keys.AbstractObjectKey;

import smf.modules.distance.DTWSequenceDistNormalized;
import smf.sequences.Sequence;

/**
 * Poses of joint coordinates, measured by DTW over the L2 distance of two poses. Its data line is
 * its poses separated by ";", each the x,y,z coordinates of its joints in turn separated by ",".
 */
public class SequenceMocapPoseCoordsL2DTW extends SequenceMocap<float[][]> {
	private final float[][] poses;
	private final DTWSequenceDistNormalized<float[][]> distanceFunction = new DTWSequenceDistNormalized<>();

	public SequenceMocapPoseCoordsL2DTW(BufferedReader stream) throws IOException {
		// Only the first line is read. Each ";" piece is parsed into one pose by parsePose.
		this(Arrays.stream(stream.readLine().split(";")).map(SequenceMocapPoseCoordsL2DTW::parsePose).toArray(float[][]::new));
	}

	public SequenceMocapPoseCoordsL2DTW(float[][] poses) {
		// The array is kept, not copied.
		this.poses = poses;
	}

	private static float[] parsePose(String text) {
		String[] coords = text.split(",");
		float[] rtv = new float[coords.length];
		for (int i = 0; i < coords.length; i++) {
			rtv[i] = Float.parseFloat(coords[i]);
		}
		return rtv;
	}

	@Override
	public int getSequenceLength() {
		return poses.length;
	}

	@Override
	public float[][] getSubsequenceData(int from, int to) {
		// This copy is shallow: the pose arrays inside it are still shared with this sequence.
		return Arrays.copyOfRange(poses, from, to);
	}

	/**
	 * The L2 distance of the two poses.
	 */
	@Override
	public float getPiecewiseDist(int index, Sequence<float[][]> other, int otherIndex) {
		float[] pose = poses[index];
		float[] otherPose = ((SequenceMocapPoseCoordsL2DTW) other).poses[otherIndex];
		double rtv = 0;
		// Loops over this pose's length, so the other pose needs at least as many coordinates. For
		// example, (0,0,0) and (1,2,2) give the square root of 9, which is 3.
		for (int i = 0; i < pose.length; i++) {
			rtv += (pose[i] - otherPose[i]) * (pose[i] - otherPose[i]);
		}
		return (float) Math.sqrt(rtv);
	}

	@Override
	public float getDistance(LocalAbstractObject obj) {
		return distanceFunction.getDistance(this, (SequenceMocapPoseCoordsL2DTW) obj);
	}

	@Override
	public SequenceMocapPoseCoordsL2DTW duplicate() {
		// Unlike getSubsequenceData, this clones every pose, so the copy shares no arrays with
		// this sequence.
		SequenceMocapPoseCoordsL2DTW rtv = new SequenceMocapPoseCoordsL2DTW(Arrays.stream(poses).map(float[]::clone).toArray(float[][]::new));
		rtv.setObjectKey(new AbstractObjectKey(getLocatorURI()));
		return rtv;
	}

	@Override
	protected void writeData(OutputStream stream) throws IOException {
		String dataLine = Arrays.stream(poses).map(pose -> {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < pose.length; i++) {
				// A comma goes before every coordinate except the first.
				sb.append(i > 0 ? "," : "").append(pose[i]);
			}
			return sb.toString();
		}).collect(Collectors.joining(";"));
		stream.write((dataLine + "\n").getBytes());
	}
}
