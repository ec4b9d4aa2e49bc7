#!/usr/bin/perl
# Stand-in for the maker's Knowledge Base Server (the Tomcat web application under tomcat/), which
# is not rebuilt: started by startkb.pl with the kbserver dir as argument, it listens on 127.0.0.1
# at the port of InitParam_3 in the installed web.xml and answers HTTP/1.0 requests for
# /elvilix/InitServer and /elvilix/data/<Name> (from data/<Name>.txt). It reports in
# tomcat/webapps/elvilix.ear/logs/ServerStartup.log, which KBConfig polls, and holds a lock on
# kbserver.pid while it runs (stopkb.pl tests it; KBConfig's fuser -k finds the server by it).
use strict;
use warnings;
use IO::Socket::INET;
use Fcntl qw(:flock);
use POSIX qw(strftime);

my $root = shift @ARGV or die "usage: kbserver.pl <kbserver dir>\n";
my $logDir = "$root/tomcat/webapps/elvilix.ear/logs";
my $log = "$logDir/ServerStartup.log";
my $webXML = "$root/tomcat/webapps/elvilix.ear/elvilix.war/WEB-INF/web.xml";

# one server per tree: a second start leaves the running server and its log alone
open( my $lock, '>>', "$root/kbserver.pid" ) or die "Cannot open $root/kbserver.pid: $!\n";
flock( $lock, LOCK_EX | LOCK_NB ) or exit 0;
truncate( $lock, 0 );
$lock->autoflush( 1 );
print $lock "$$\n";

sub logLine
{
	open( my $fh, '>>', $log ) or return;
	print $fh strftime( '%Y-%m-%d %H:%M:%S ', localtime ) . $_[0] . "\n";
	close $fh;
}

# The port as KBConfig.getPort reads it: InitParam_3 of Servlet_1, 58080 when empty, missing or
# still the X_PORTNO_X placeholder.
sub readPort
{
	my $port = '';
	if ( open( my $fh, '<', $webXML ) )
	{
		local $/;
		my $xml = <$fh>;
		close $fh;
		if ( $xml =~ m{<servlet\b[^>]*\bid="Servlet_1"[^>]*>(.*?)</servlet>}s )
		{
			my $servlet = $1;
			if ( $servlet =~ m{<init-param\b[^>]*\bid="InitParam_3"[^>]*>(.*?)</init-param>}s )
			{
				my $param = $1;
				$port = $1 if $param =~ m{<param-value>\s*([^<]*?)\s*</param-value>}s;
			}
		}
	}
	return ( $port eq '' || $port =~ /^X_PORTNO_X$/i ) ? 58080 : $port;
}

mkdir $logDir unless -d $logDir;
# a new start begins a new log
if ( open( my $fh, '>', $log ) )
{
	close $fh;
}
my $port = readPort();
logLine( "* Knowledge Base Server stand-in starting on 127.0.0.1:$port (pid $$)" );

my $server = IO::Socket::INET->new( LocalAddr => '127.0.0.1', LocalPort => $port, Proto => 'tcp',
	Listen => 5, ReuseAddr => 1 );
if ( !$server )
{
	logLine( "* Knowledge Base Server could not listen on 127.0.0.1:$port: $!" );
	exit 1;
}
$SIG{TERM} = sub
{
	logLine( "* Knowledge Base Server Shutdown." );
	exit 0;
};
logLine( "* Listening on 127.0.0.1:$port" );
logLine( "*Completed User Validation" );

sub reply
{
	my ( $client, $status, $body ) = @_;
	print $client "HTTP/1.0 $status\r\nContent-Type: text/plain\r\nContent-Length: " . length( $body )
		. "\r\nConnection: close\r\n\r\n" . $body;
}

while ( 1 )
{
	my $client = $server->accept() or next;
	my $request = <$client>;
	if ( defined $request )
	{
		# the headers are read and ignored
		while ( my $header = <$client> )
		{
			last if $header =~ /^\r?\n$/;
		}
		my ( $method, $path ) = split ' ', $request;
		$method = '' unless defined $method;
		$path = '' unless defined $path;
		$path =~ s/\?.*//;
		if ( $method ne 'GET' )
		{
			reply( $client, '501 Not Implemented', "Only GET is served\n" );
		}
		elsif ( $path eq '/elvilix/InitServer' )
		{
			reply( $client, '200 OK', "ElvilixServerManager: initialized\n" );
		}
		elsif ( $path =~ m{^/elvilix/data/(PublicJobs|OSandBuildType|ProjectAndSearchPaths|Groups)$}
			&& open( my $data, '<', "$root/data/$1.txt" ) )
		{
			# comment and blank lines of the data file are not served
			my $body = join '', grep { !/^#/ && /\S/ } <$data>;
			close $data;
			reply( $client, '200 OK', $body );
		}
		else
		{
			reply( $client, '404 Not Found', "Not found: $path\n" );
		}
	}
	close $client;
}
