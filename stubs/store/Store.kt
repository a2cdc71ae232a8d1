// Stand-in for the transport's Store type.
package store

interface Store
