package com.att.widgets.lib.zoom;

public final class ZoomState {

    private float scale;
    private float panX;
    private float panY;
    
    public final float getPanX() {
        return panX;
    }

    public final float getPanY() {
        return panY;
    }

    public final float getScaledWidth(float aspectRatio) {
        // The smaller of the scale and the aspect-adjusted scale, so the wider axis is shrunk to
        // fit. For example, scale 2 and aspect 0.5 give 1.
        return Math.min(scale, scale*aspectRatio);
    }
    
    public final float getScaledHeight(float aspectRatio) {
        return Math.min(scale, scale/aspectRatio);
    }

    public final void setPanX(float panX) {
        if(panX!=this.panX 	// weed out pointless sets 
        		&& (panX>=0 && panX<=1)	// Keep the values as a fraction of the image.
        		){ 
        	this.panX = panX;
        }
    }

    public final void setPanY(float panY) {
        if(panY!=this.panY 		// weed out pointless sets 
        		&& (panY>=0 && panY<=1)	// Keep the values as a fraction of the image.
        		){
        	this.panY = panY;
        }
    }

    public final void setScale(float scale) {
        if(scale!=this.scale){ // weed out pointless sets
        	this.scale = scale;
        }
    }
    

}
