/*
 * Caches a mapping from a movie's object id (key, which is indexed) to a path string (value),
 * stored under LevelDB class "LocalFxMovie"; equality and hashing use only key.
 */
package tv.dalvorio.dalvorio.avos;

@SuppressWarnings("UnusedDeclaration")
@BaseAVObject.LevelDBClassname("LocalFxMovie")
public class LocalFxMovie extends BaseAVObject<LocalFxMovie> {
    /**
     * AVMovie Mappings:
     * key: AVFXMovie ObjectId
     * value: zip path...
     */

    @Indexed
    @Cacheable(direct = false)
    public String key;

    @Cacheable(direct = false)
    public String value;

    /**
     * Used by createLocalAVObj, which needs a no-argument constructor.
     */
    @SuppressWarnings("unused")
    private LocalFxMovie() {}

    public LocalFxMovie(AVFXMovie movie, String path) {
        key = movie.getObjectId();
        value = path;
    }

    @Override
    protected void onPrepareCache() {
    }

    @Override
    public boolean equals(Object obj) {
        // Two LocalFxMovie objects are equal when their keys match, regardless of value.
        return obj instanceof LocalFxMovie? key.equals(((LocalFxMovie) obj).key) : super.equals(obj);
    }

    @Override
    public int hashCode() {
        return key == null ? 0 : key.hashCode();
    }
}
