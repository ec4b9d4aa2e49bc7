#!/usr/bin/perl
# Stand-in for the maker's startrbs.pl: records the start of the remote build agent by appending a
# line to buildserver/rbs.log of the client tree. RBSConfig runs it as "perl <client dir>/bin/startrbs.pl".
use strict;
use warnings;
use Cwd qw(abs_path);
use File::Basename qw(dirname);
use POSIX qw(strftime);

my $dir = dirname( dirname( abs_path( $0 ) ) ) . '/buildserver';
mkdir $dir unless -d $dir;
open( my $fh, '>>', "$dir/rbs.log" ) or die "Cannot write $dir/rbs.log: $!\n";
print $fh strftime( '%Y-%m-%d %H:%M:%S ', localtime ) . "Remote Build Agent started\n";
close $fh;
