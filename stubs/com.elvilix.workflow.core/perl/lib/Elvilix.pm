# Stand-in for the maker's Elvilix.pm perl module of the command-line client; ClientConfig takes a
# PERLLIB directory holding it as valid.
package Elvilix;

1;
