/*
 * Declares an empty class in the api package, with no members or behavior.
 */
package api

class StatsApiRoute
