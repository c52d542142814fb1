package net.evledex.ultinavi.datamodels;

public class stMapPoint {
	static final double epsilon = 1e-8;
	public double x = 0, y = 0;
	
	public stMapPoint() {
	}

	public stMapPoint(stMapPoint oPoint) {
		this.x = oPoint.x;
		this.y = oPoint.y;
	}
	
	public stMapPoint(double x, double y) {
		this.x = x;
		this.y = y;
	}

	public void copyFrom(stMapPoint oPoint) {
		this.x = oPoint.x;
		this.y = oPoint.y;
	}

	public double euclidean(stMapPoint oPoint) {
		double dx = this.x - oPoint.x;
		double dy = this.y - oPoint.y;
		return Math.sqrt(dx*dx + dy*dy);
	}
	
	/**
	 * The first test bounds the cross product, which equals distance from the line times segment
	 * length, so the tolerance tightens as segments grow. The next two tests keep the projection
	 * between l1 and l2: the dot product must run from 0 up to the squared length.
	 */
	Boolean BelongsToLine(stMapPoint l1, stMapPoint l2) {
		/* this: the point to compare */
		if (Math.abs((this.y - l1.y)*(l2.x - l1.x) - (this.x - l1.x)*(l2.y - l1.y)) > epsilon) {
			//The point does not belong to the line between l1 and l2
			return false;
		}
		if (((this.x - l1.x) * (l2.x - l1.x) + (this.y - l1.y) * (l2.y - l1.y) < 0)) {
			// The point does not belong to the segment l1,l2 but to the rect, in the same line but it's not between l1 and l2 
			return false;
		}

		double next  = (this.x - l1.x) * (l2.x - l1.x) + (this.y - l1.y) * (l2.y - l1.y);
		if (next > ((l2.x - l1.x) * (l2.x - l1.x) + (l2.y - l1.y) * (l2.y - l1.y))) {
			// The point does not belong to the segment l1,l2 but to the rect, in the same line but it's not between l1 and l2 
			return false;
		}
		
		return true;
	}
	
	/**
	 * Same test, with the caller's tolerance applied to the cross product. For l1=(0,0) and
	 * l2=(2,0), the point (1,0.1) gives 0.2 and passes only if confidence is at least 0.2.
	 */
	public Boolean BelongsToLineWithConfidence(stMapPoint l1, stMapPoint l2, double confidence) {
		/* this: the point to compare */
		if (Math.abs((this.y - l1.y)*(l2.x - l1.x) - (this.x - l1.x)*(l2.y - l1.y)) > confidence) {
			//The point does not belong to the line between l1 and l2
			return false;
		}
		if (((this.x - l1.x) * (l2.x - l1.x) + (this.y - l1.y) * (l2.y - l1.y) < 0)) {
			// The point does not belong to the segment l1,l2 but to the rect, in the same line but it's not between l1 and l2 
			return false;
		}

		double next  = (this.x - l1.x) * (l2.x - l1.x) + (this.y - l1.y) * (l2.y - l1.y);
		if (next > ((l2.x - l1.x) * (l2.x - l1.x) + (l2.y - l1.y) * (l2.y - l1.y))) {
			// The point does not belong to the segment l1,l2 but to the rect, in the same line but it's not between l1 and l2 
			return false;
		}
		
		return true;
	}
	
	public Point2D toPoint2D() {
		// Narrows both coordinates to float.
		return new Point2D((float)this.x, (float)this.y);
	}
}
