// Stand-in for the Clusterkraf library: clustering settings and the listeners it hands on to.
package com.twotoasters.clusterkraf;

import android.view.animation.Interpolator;

import com.twotoasters.clusterkraf.util.OnCameraChangeDownstreamListener;

/**
 * Read by Clusterkraf at each pass and click, so settings made after the Clusterkraf is built
 * count. Nothing is drawn, so the transition and animation settings are only kept.
 */
public class Options {

	public enum SinglePointClickBehavior {
		SHOW_INFO_WINDOW, NO_OP
	}

	public enum ClusterClickBehavior {
		ZOOM_TO_BOUNDS, NO_OP
	}

	public enum ClusterInfoWindowClickBehavior {
		ZOOM_TO_BOUNDS, NO_OP
	}

	int pixelDistanceToJoinCluster = 100;
	int zoomToBoundsPadding;
	SinglePointClickBehavior singlePointClickBehavior = SinglePointClickBehavior.SHOW_INFO_WINDOW;
	ClusterClickBehavior clusterClickBehavior = ClusterClickBehavior.ZOOM_TO_BOUNDS;
	ClusterInfoWindowClickBehavior clusterInfoWindowClickBehavior = ClusterInfoWindowClickBehavior.ZOOM_TO_BOUNDS;
	MarkerOptionsChooser markerOptionsChooser;
	Clusterkraf.ProcessingListener processingListener;
	OnMarkerClickDownstreamListener onMarkerClickDownstreamListener;
	OnInfoWindowClickDownstreamListener onInfoWindowClickDownstreamListener;
	OnCameraChangeDownstreamListener onCameraChangeDownstreamListener;

	private int transitionDuration;
	private Interpolator transitionInterpolator;
	private int zoomToBoundsAnimationDuration;
	private int showInfoWindowAnimationDuration;
	/**
	 * This value is only stored: every input point goes into a pass here. The real library
	 * clusters only the points inside the visible bounds grown by this factor.
	 */
	private double expandBoundsFactor;

	public void setPixelDistanceToJoinCluster(int pixelDistanceToJoinCluster) {
		this.pixelDistanceToJoinCluster = pixelDistanceToJoinCluster;
	}

	public void setZoomToBoundsPadding(int zoomToBoundsPadding) {
		this.zoomToBoundsPadding = zoomToBoundsPadding;
	}

	public void setSinglePointClickBehavior(SinglePointClickBehavior singlePointClickBehavior) {
		this.singlePointClickBehavior = singlePointClickBehavior;
	}

	public void setClusterClickBehavior(ClusterClickBehavior clusterClickBehavior) {
		this.clusterClickBehavior = clusterClickBehavior;
	}

	public void setClusterInfoWindowClickBehavior(ClusterInfoWindowClickBehavior clusterInfoWindowClickBehavior) {
		this.clusterInfoWindowClickBehavior = clusterInfoWindowClickBehavior;
	}

	public void setMarkerOptionsChooser(MarkerOptionsChooser markerOptionsChooser) {
		this.markerOptionsChooser = markerOptionsChooser;
	}

	public void setProcessingListener(Clusterkraf.ProcessingListener processingListener) {
		this.processingListener = processingListener;
	}

	public void setOnMarkerClickDownstreamListener(OnMarkerClickDownstreamListener listener) {
		this.onMarkerClickDownstreamListener = listener;
	}

	public void setOnInfoWindowClickDownstreamListener(OnInfoWindowClickDownstreamListener listener) {
		this.onInfoWindowClickDownstreamListener = listener;
	}

	public void setOnCameraChangeDownstreamListener(OnCameraChangeDownstreamListener listener) {
		this.onCameraChangeDownstreamListener = listener;
	}

	public void setTransitionDuration(int transitionDuration) {
		this.transitionDuration = transitionDuration;
	}

	public void setTransitionInterpolator(Interpolator transitionInterpolator) {
		this.transitionInterpolator = transitionInterpolator;
	}

	public void setZoomToBoundsAnimationDuration(int zoomToBoundsAnimationDuration) {
		this.zoomToBoundsAnimationDuration = zoomToBoundsAnimationDuration;
	}

	public void setShowInfoWindowAnimationDuration(int showInfoWindowAnimationDuration) {
		this.showInfoWindowAnimationDuration = showInfoWindowAnimationDuration;
	}

	public void setExpandBoundsFactor(double expandBoundsFactor) {
		this.expandBoundsFactor = expandBoundsFactor;
	}
}
