/*
 * Shared list of short scene names, such as "batl" and "risk", for implementing classes.
 */
package unnamed;

public interface SceneNames {

    String[] sceneNames = new String[]{
        "splg",
        "cmcc1",
        "cmcc2",
        "spct",
        "rsld",
        "main",
        "rllt",
        "risk",
        "batl",
        "load"
    };

}
