package tv.dalvorio.dalvorio.opengl

data class GLDependency(val identifier: String, val value: String, val position: Int) {
    // Dependencies are considered equal when they share the same identifier
    override fun equals(other: Any?): Boolean {
        return if (other is GLDependency) {
            identifier == other.identifier
        } else {
            false
        }
    }

    /**
     * Hashes the identifier alone to match equals, so value and position never affect set or map
     * lookups.
     */
    override fun hashCode(): Int {
        return identifier.hashCode()
    }
}
