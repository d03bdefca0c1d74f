/*
 * Points this project's VR360Activity at its movie by returning a fixed subpath.
 */
package com.pelsavia;

public class ProjectActivity extends VR360Activity {
    @Override
    public String getMovieSubPath(){
        return "Oculus/itvr2/itvr2.mp4";
    }
}
