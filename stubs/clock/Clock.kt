// Stand-in for the transport's Clock type.
package clock

interface Clock
