#!/usr/bin/perl
# Stand-in for the maker's stopkb.pl: stops the Knowledge Base Server stand-in started by
# startkb.pl and returns once it is gone, with "* Knowledge Base Server Shutdown." as the last
# word of tomcat/webapps/elvilix.ear/logs/ServerStartup.log (KBConfig.stopService waits for it).
# KBConfig runs it as "perl <kbserver dir>/stopkb.pl".
use strict;
use warnings;
use Cwd qw(abs_path);
use File::Basename qw(dirname);
use Fcntl qw(:flock);
use POSIX qw(strftime);

my $root = dirname( abs_path( $0 ) );
my $pidFile = "$root/kbserver.pid";
my $log = "$root/tomcat/webapps/elvilix.ear/logs/ServerStartup.log";

# The pid of the running server, or 0: the server holds a lock on its pid file while it runs, so a
# pid file left behind by a killed server is not taken for a running one.
sub serverPid
{
	open( my $fh, '<', $pidFile ) or return 0;
	my $pid = 0;
	if ( !flock( $fh, LOCK_SH | LOCK_NB ) )
	{
		$pid = <$fh>;
		$pid = ( defined $pid && $pid =~ /^(\d+)/ ) ? $1 : 0;
	}
	close $fh;
	return $pid;
}

sub waitGone
{
	my $seconds = shift;
	for ( my $i = 0; $i < $seconds * 5; $i++ )
	{
		return 1 unless serverPid();
		select( undef, undef, undef, 0.2 );
	}
	return !serverPid();
}

my $pid = serverPid();
if ( $pid )
{
	kill 'TERM', $pid;
	if ( !waitGone( 30 ) )
	{
		kill 'KILL', $pid;
		waitGone( 10 );
	}
}

# A server that is gone without writing its shutdown line (killed, failed, or not running) gets it
# here, read the way KBConfig.stopService reads the log.
if ( open( my $fh, '<', $log ) )
{
	my $shutDown = 0;
	while ( my $line = <$fh> )
	{
		$shutDown = 1 if index( $line, '* Knowledge Base Server Shutdown.' ) > -1;
		$shutDown = 0 if index( $line, '*Completed User Validation' ) > -1;
	}
	close $fh;
	if ( !$shutDown && open( $fh, '>>', $log ) )
	{
		print $fh strftime( '%Y-%m-%d %H:%M:%S ', localtime ) . "* Knowledge Base Server Shutdown.\n";
		close $fh;
	}
}
print "Knowledge Base Server stopped\n";
exit 0;
