// Stand-in for the in.nlopez clustering library: the cluster type (the app only names it).
package in.nlopez.clustering;

public class Cluster {
}
