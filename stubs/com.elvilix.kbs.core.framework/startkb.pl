#!/usr/bin/perl
# Stand-in for the maker's startkb.pl: starts the Knowledge Base Server stand-in (kbserver.pl in
# this directory) detached in the background and returns at once; the server reports its start in
# tomcat/webapps/elvilix.ear/logs/ServerStartup.log. KBConfig runs it as "perl <kbserver dir>/startkb.pl".
use strict;
use warnings;
use Cwd qw(abs_path);
use File::Basename qw(dirname);
use POSIX qw(setsid);

my $root = dirname( abs_path( $0 ) );

my $pid = fork();
die "Cannot start the Knowledge Base Server: $!\n" unless defined $pid;
if ( $pid == 0 )
{
	# a session of its own, no terminal, no files or pipes of the caller and no working dir in the
	# tree
	setsid();
	chdir '/';
	open( STDIN, '<', '/dev/null' );
	open( STDOUT, '>', '/dev/null' );
	open( STDERR, '>&', \*STDOUT );
	POSIX::close( $_ ) for 3 .. 1023;
	exec( $^X, "$root/kbserver.pl", $root ) or POSIX::_exit( 1 );
}
print "Knowledge Base Server starting, see $root/tomcat/webapps/elvilix.ear/logs/ServerStartup.log\n";
exit 0;
