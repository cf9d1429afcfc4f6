/*
 * Computes a dynamic time warping distance between two sequences from their piecewise distances.
 * When normalizing, the result is divided by the number of cells on the optimal warping path.
 * getDistance fills the distance, cost and predecessor matrices and keeps them in fields.
 * analyzeLastResult later walks those fields to extract the path, so it must follow a getDistance
 * call on the same instance. getDistanceByPath re-sums piecewise distances along such an extracted
 * path.
 */
package smf.modules.distance;

import messif.objects.DistanceFunction;

import smf.sequences.DistanceAllowsNonEquilength;
import smf.sequences.Sequence;

public class DTWSequenceDistNormalized<T> implements DistanceFunction<Sequence<T>>, DistanceAllowsNonEquilength {
    /**
     * Matrices and path length from the most recent getDistance call; each call replaces them.
     */
    protected float lastDm[][];
    protected int lastPm[][];
    protected float lastCm[][];
    protected int lastPathLength;
    
    private final boolean normalizeDistByPathLength;
    
    public DTWSequenceDistNormalized(){
        this.normalizeDistByPathLength=true;
    }
    
    public DTWSequenceDistNormalized(boolean normalizeDistByPathLength){
        this.normalizeDistByPathLength=normalizeDistByPathLength;
    }        

    /**
     * Holds the path extracted by analyzeLastResult, ordered from [0,0] to the last cells of both
     * sequences.
     */
    public class DTWResult{
        public float dm[][];
        public int pathCoords[][]; //[x][0]=coord in first sequence, [x][1]=coord in second sequc.
        public float pathDists[]; //distances along path, for [j]th coord equal to pathDist (up to path end) minus pathDist at [j-1]th coord. 
        
        public int getPathLength(){
            return pathCoords.length;
        }
        
        /**
         * Counts path cells before the first one whose second-sequence index equals toIndex, and
         * returns the whole path length if none matches.
         */
        public int getSecondObjectPathLength(int toIndex){
            int pathLength=0;
            for(int coord[]:pathCoords)
                if(coord[1]==toIndex)
                    break;
                else
                    pathLength++;
            return pathLength;
        }
        
        public int getSecondObjectPoseIndex(int pathLength){
            return pathCoords[pathLength][1];
        }
    }

    /**
     * Requires a prior getDistance call. Traces predecessor codes back from the bottom-right cell,
     * recording coordinates and cumulative costs in end-to-start order, then reverses them.
     */
    public DTWSequenceDistNormalized<T>.DTWResult analyzeLastResult(){
        int i=lastPm.length-1, j=lastPm[0].length-1;
        float accumPathDists[]= new float[lastPathLength];
        int pathCoords[][] = new int[lastPathLength][2];
        int currentPathFieldIndex=0;
        while(i!=0 || j!=0){
            pathCoords[currentPathFieldIndex][0]=i;
            pathCoords[currentPathFieldIndex][1]=j;
            accumPathDists[currentPathFieldIndex]=this.lastCm[i][j];
            switch(lastPm[i][j]){
                case 0: j--; break;
                case 1: i--; j--; break;
                case 2: i--; break;
            }
            currentPathFieldIndex++;
        }
        //the path always ends in [0,0]
        pathCoords[currentPathFieldIndex][0]=i;
        pathCoords[currentPathFieldIndex][1]=j;
        accumPathDists[currentPathFieldIndex]=this.lastCm[i][j];
        
        DTWSequenceDistNormalized<T>.DTWResult rtv=new DTWResult();
        rtv.dm=lastDm;
        
        rtv.pathCoords=new int[pathCoords.length][2];
        for(int k=0;k<pathCoords.length;k++)
            rtv.pathCoords[pathCoords.length-1-k]=pathCoords[k];
        
        // Cumulative costs are stored end-first, so each difference is the cost of one forward
        // step: forward costs 1, 3, 6 give pathDists [2, 3], and the first cell's own distance is
        // not included.
        rtv.pathDists=new float[accumPathDists.length-1];
        for(int k=accumPathDists.length-1;k>0;k--)
            rtv.pathDists[accumPathDists.length-1-k]=accumPathDists[k-1]-accumPathDists[k];

        return rtv;
    }
    
    public float getDistanceByPath(Sequence<T> s1, Sequence<T> s2, DTWSequenceDistNormalized<T>.DTWResult dtwResult){
        float rtv=0;
        for(int coord[]:dtwResult.pathCoords)
            rtv+=s1.getPiecewiseDist(coord[0], s2, coord[1]);
        // Uses freshly computed piecewise distances rather than the stored matrix, so any path
        // whose coordinates are valid for both sequences is accepted.
        return this.normalizeDistByPathLength ? rtv/dtwResult.getPathLength() : rtv;
    }

    public float[][] getLastMatrixDistances(){
        return this.lastCm;
    }

    @Override
    public float getDistance(Sequence<T> s1, Sequence<T> s2) {
        final int n=s1.getSequenceLength();
        final int m=s2.getSequenceLength();
        // Both lengths must be at least 1, since cell [0][0] is always read.
        final float dm[][]=new float[n][m]; //distances Matrix
        final int pm[][]=new int[n][m]; // lmin position Matrix (pointing to previous position 0-left, 1-left down, 2-down or none
        final float cm[][]=new float[n][m]; // minimum Cost Matrix

        for(int i=0;i<n;i++)
            for(int j=0;j<m;j++)
                dm[i][j]=s1.getPiecewiseDist(i, s2, j);
        
        //initialization: Set the local differences between two nodes in leftmost column (for all rows)
        // and in topmout row (for all columns)
        cm[0][0]=dm[0][0]; pm[0][0]=-1;
        // The first column and first row can only be reached by straight moves, so their costs are
        // running sums.
        for(int i=1;i<n;i++){
            cm[i][0]=dm[i][0]+cm[i-1][0]; pm[i][0]=2;
        }
        for(int j=1;j<m;j++){
            cm[0][j]=dm[0][j]+cm[0][j-1]; pm[0][j]=0;
        }
        for(int i=1;i<n;i++)
            for(int j=1;j<m;j++){
                int minIndex;
                float minValue;
                // Ties favour the left cell over the diagonal, and the lower cell wins any tie
                // with the current minimum; for example, costs 4, 4, 4 give code 2.
                if(cm[i][j-1] <= cm[i-1][j-1]){
                    minIndex=0;
                    minValue=cm[i][j-1];
                }
                else{
                    minIndex=1;
                    minValue=cm[i-1][j-1];
                }
                if(cm[i-1][j] <= minValue){
                    minIndex=2;
                    minValue=cm[i-1][j];
                }
                pm[i][j]=minIndex;
                cm[i][j]=dm[i][j]+minValue;
            }
            
        int i=n-1,j=m-1;
        // Counts cells with both ends included, so equal-length sequences matched diagonally give
        // n, and two single-element sequences give 1.
        int optimalPathLength=1;
        
        while(i!=0 || j!=0){
            switch(pm[i][j]){
                case 0: j--; break;
                case 1: i--; j--; break;
                case 2: i--; break;
            }
            optimalPathLength++;
        }
        
        lastDm=dm;
        lastCm=cm;
        lastPm=pm;
        lastPathLength=optimalPathLength;

        return (this.normalizeDistByPathLength ? cm[n-1][m-1]/optimalPathLength : cm[n-1][m-1]);
    }
    
    @Override
    public Class<? extends Sequence<T>> getDistanceObjectClass() {
        // Class literals cannot carry type arguments, so the raw class is cast through Class<?>.
        return (Class<? extends Sequence<T>>)(Class<?>)Sequence.class;
    }
}
