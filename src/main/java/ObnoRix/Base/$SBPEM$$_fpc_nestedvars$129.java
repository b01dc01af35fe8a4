package ObnoRix.Base;

// frame of SBPEM.HexStringToBuffer's nested function (it has no variables)
final class $SBPEM$$_fpc_nestedvars$129
{
}
