#!/usr/bin/perl
# Stand-in for the maker's stoprbs.pl: records the stop of the remote build agent by appending a
# line to buildserver/rbs.log of the client tree. RBSConfig runs it as "perl <client dir>/bin/stoprbs.pl".
use strict;
use warnings;
use Cwd qw(abs_path);
use File::Basename qw(dirname);
use POSIX qw(strftime);

my $dir = dirname( dirname( abs_path( $0 ) ) ) . '/buildserver';
mkdir $dir unless -d $dir;
open( my $fh, '>>', "$dir/rbs.log" ) or die "Cannot write $dir/rbs.log: $!\n";
print $fh strftime( '%Y-%m-%d %H:%M:%S ', localtime ) . "Remote Build Agent stopped\n";
close $fh;
