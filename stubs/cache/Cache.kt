// Stand-in for the transport's Cache type.
package cache

interface Cache
